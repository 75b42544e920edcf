/*
 * Issues short-lived keys and checks them. Each key's creation time is kept in a map stored in the
 * external cache under HSKEY_GENERATOR_MAP. Every method first adopts the cached map when one
 * exists, falls back to the static map otherwise, and writes the map back after changing it.
 * getKey also prunes stale entries, and validateKey consumes a key on its first check.
 */
package com.calvodex.servicedesk.actionplugin.util;

import com.calvodex.externalcache.ExternalCacheRepositoryImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class HSKeyGenerator {
	private static HSKeyGenerator instance = null;
	private static HashMap<String,Long> keyMap = new HashMap<String,Long>();
	
	public synchronized static HSKeyGenerator getInstance(){
		if (instance == null){
			instance = new HSKeyGenerator();
		}
		return instance;
	}
	
	public synchronized static String generateKey(){
		Long cT = System.currentTimeMillis();
		String key = UUID.randomUUID().toString().toUpperCase();
		// The cached map replaces the local one, so keys made by any user of the same cache entry
		// are kept when this key is added.
		HashMap<String,Long> keyMapCache = (HashMap)ExternalCacheRepositoryImpl.getInstance().getFromCache("HSKEY_GENERATOR_MAP");
		if(keyMapCache != null){
			keyMap = keyMapCache;
		}
		keyMap.put(key, cT);
		ExternalCacheRepositoryImpl.getInstance().addToCache("HSKEY_GENERATOR_MAP", keyMap);
		return key;
	}
	
	public synchronized static String getKey(){
		String key = generateKey();
		HashMap<String,Long> keyMapCache = (HashMap)ExternalCacheRepositoryImpl.getInstance().getFromCache("HSKEY_GENERATOR_MAP");
		if(keyMapCache != null){
			keyMap = keyMapCache;
		}
		Set<String> keySet = keyMap.keySet();
		Iterator<String> keyIter = keySet.iterator();
		Set<String> removalSet  = new HashSet<String>();
		while(keyIter.hasNext()){
			String nextKey = keyIter.next();
			Long nextTime = keyMap.get(nextKey);
			Long cT = System.currentTimeMillis();
			// 3*60*1000 is 180000 ms. An entry stored at time 0 is pruned only once the current
			// time exceeds 180000, so an entry exactly 180000 ms old survives this pass.
			if((nextTime + (3*60*1000)) < cT){ // older than 3 min, deletion
				removalSet.add(nextKey);
			}
		}
		if(!removalSet.isEmpty()){
			keyMap.keySet().removeAll(removalSet);
		}
		ExternalCacheRepositoryImpl.getInstance().addToCache("HSKEY_GENERATOR_MAP", keyMap);
		return key;
	}
	
	public synchronized static boolean validateKey(String key){
		HashMap<String,Long> keyMapCache = (HashMap)ExternalCacheRepositoryImpl.getInstance().getFromCache("HSKEY_GENERATOR_MAP");
		if(keyMapCache != null){
			keyMap = keyMapCache;
		}
		Long ct = System.currentTimeMillis();
		if(keyMap.containsKey(key)){
			Long genTime = keyMap.get(key);
			// A key is valid only while under 180000 ms old: one made at 0 passes at 179999 and
			// fails at 180000.
			if(ct < (genTime + (3*60*1000))){
				keyMap.remove(key);
				ExternalCacheRepositoryImpl.getInstance().addToCache("HSKEY_GENERATOR_MAP", keyMap);
				return true;
			}
			// A matched key is removed and written back whether or not it has expired, so each key
			// validates at most once.
			keyMap.remove(key);
			ExternalCacheRepositoryImpl.getInstance().addToCache("HSKEY_GENERATOR_MAP", keyMap);
			return false;
		}
		return false;
	}
}
