package com.adventnet.servicedesk.cmdb.form;

/**
 * How a configuration item change came in, for its history.
 */
public class AddCIForm {

    private boolean dataFromCSVFile;

    public void setDataFromCSVFile(boolean dataFromCSVFile) {
        this.dataFromCSVFile = dataFromCSVFile;
    }

    public boolean isDataFromCSVFile() {
        return dataFromCSVFile;
    }
}
