package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import org.junit.jupiter.api.Test;

/**
 * Reads and writes ResourceCostFactor rows through AssetCostFactorDO and AssetCostFactorDOUtil on the
 * shipped schema and seed data.
 */
class AssetCostFactorDOTest {

    @Test
    void readsSeededCostFactors() throws Exception {
        AssetCostFactorDOUtil util = AssetCostFactorDOUtil.getInstance();
        Long purchase = util.getAssetCostFactorIDForPurchaseCost();
        assertNotNull(purchase);
        assertEquals("Purchase Cost", util.getAssetCostFactorName(purchase));
        assertEquals(util.getAssetCostFactorIDForDisposalCost(), util.getOperationRestrictedAssetCostFactorIDs().iterator().next());
        DataObject all = AssetCostFactorDO.getInstance().getDataObjectWithAllRecords();
        assertTrue(AssetCostFactorDO.getInstance().getAssetCostFactorIDs(all).contains(purchase));
        Criteria notPurchase = util.getCriteriaForAssetCost();
        assertEquals(1, notPurchase.getComparator());
        assertEquals(purchase, notPurchase.getValue());
    }

    @Test
    void writesAndReadsBackARow() throws Exception {
        AssetCostFactorDO costFactorDO = AssetCostFactorDO.getInstance();
        String name = "Insurance Cost " + System.nanoTime();
        Row row = costFactorDO.getParserInstance().getRow();
        costFactorDO.getParserInstance().setValue("COSTFACTOR", name, row);
        costFactorDO.getParserInstance().setValue("COSTFACTORDESC", name, row);
        DataObject dataObject = new WritableDataObject();
        costFactorDO.addRow(row, dataObject);
        costFactorDO.update(dataObject, true);

        Long id = AssetCostFactorDOUtil.getInstance().getAssetCostFactorID(name);
        assertNotNull(id);
        assertEquals(name, AssetCostFactorDOUtil.getInstance().getAssetCostFactorName(id));
        assertEquals(name, costFactorDO.getAssetCostFactorName(costFactorDO.getDataObject(id)));
    }
}
