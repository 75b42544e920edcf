/*
 * Checks add and update requests for site-to-IP mappings and normalises their addresses. The
 * request must carry a non-blank ipaddress and a numeric site id that names a site not marked
 * deleted. The comma-separated list of single addresses and dash ranges is parsed into
 * checkSingleIP and checkRangeIP. Mappings stored for other sites are parsed into singleIP and
 * rangeIP, and any overlap with them is rejected. The surviving entries are rewritten as one
 * de-duplicated list into the bean's ipaddress; every failure throws SDPAPIException.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.IpUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.asset.util.ScanUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SiteIPMappingValidator extends DefaultEntityValidator
{
	
	public SiteIPMappingValidator(Entity e)
	{
		super(e);
	}
	private static Logger logger = Logger.getLogger(SiteIPMappingValidator.class.getName());
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception
	{
		// The parent's checks run first, and their result is what this method returns; every
		// failure found below throws instead of returning false.
		boolean valid=super.validate(diff, currentBean, req);
		EntityOperation entityOperation =  req.operation;
		
		if ((entityOperation == null) || (!(entityOperation.equals(EntityOperation.ADD )) && !(entityOperation.equals(EntityOperation.UPDATE )))) {
			return valid;
		}
		logger.log(Level.INFO,"Entering ADD/UPDATE operation in SiteIPMappingvalidator-----------------");
		// This is the same object as currentBean, so the put at the end of the method changes the
		// bean that was passed in.
		JSONObject currentObject = currentBean;
		// The check sets hold entries parsed from the request, and the other two hold entries
		// already stored for other sites; all four are compared once parsing is done.
		HashSet<String> checkSingleIP =new HashSet<String>();
		HashSet<String> checkRangeIP =new HashSet<String>();
		HashSet<String> singleIP =new HashSet<String>();
		HashSet<String> rangeIP =new HashSet<String>();
		
		String fullIP=null;
		Long siteId=null;
		if(!currentObject.has("ipaddress") || currentObject.getString("ipaddress")==null  || "".equals(currentObject.getString("ipaddress").trim())){
			logger.log(Level.INFO,"IP Address not provided");
			throw new SDPAPIException(4012,"ipaddress");

		}
		else{
			    fullIP= currentObject.getString("ipaddress");

		}
		if(!currentObject.has("site")){
			logger.log(Level.INFO,"Site not provided");
			throw new SDPAPIException(4012,"site");

		}
		else{
			    if(!(currentObject.getJSONObject("site").has("id")) || currentObject.getJSONObject("site").getString("id")== null || "".equals(currentObject.getJSONObject("site").getString("id").trim())){
			    	logger.log(Level.INFO,"Site not provided");
			    	throw new SDPAPIException(4012,"site");

			    }
			    
			    else{
				    try{
				    		// The id is read as a string and parsed, so a non-numeric value such
				    		// as "abc" is reported as a missing site rather than as a parse error.
				    		siteId = Long.parseLong(currentObject.getJSONObject("site").getString("id"));
				    	}
				    catch(Exception e){
				    	logger.log(Level.INFO,"Error while obtaining Site id");
				    	throw new SDPAPIException(4012,"site");
				    }
			    }
		}
		
		if(fullIP !=null && siteId!=null){
				logger.log(Level.INFO,"Started Validating input IP Addresses in SiteIPMappingvalidator-----------------");

				// Only a row for this id with ISDELETED false counts as an existing site.
				SelectQuery sqlSite=new SelectQueryImpl(Table.getTable("SiteDefinition"));
				sqlSite.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
				sqlSite.addSelectColumn(Column.getColumn("SiteDefinition","ISDELETED"));
				Criteria siteCheck = new Criteria(Column.getColumn("SiteDefinition","SITEID")	,siteId, QueryConstants.EQUAL);
				siteCheck=siteCheck.and(new Criteria(Column.getColumn("SiteDefinition","ISDELETED")	, false, QueryConstants.EQUAL));
				sqlSite.setCriteria(siteCheck);
				DataObject dobSite=DataAccessUtil.getInstance().get(sqlSite);
				if(dobSite != null && !dobSite.containsTable("SiteDefinition")){
					throw new SDPAPIException(4011,"site");

				}
				
				// Each comma token is trimmed; a token that splits into exactly two dash parts is
				// a range, and any other token is checked as a single address, so "a-b-c" fails
				// isValidIp.
				StringTokenizer regexcsIP= new StringTokenizer( fullIP, "," );
					while(regexcsIP.hasMoreElements()){
						String regexip = ((String) regexcsIP.nextElement()).trim();
						StringTokenizer regexipRange = new StringTokenizer(regexip, "-");
						int counts=regexipRange.countTokens();
						if(counts == 2){
							String regexip2=null;
							String regexip1 =(String) regexipRange.nextElement();
							String regexip2Temp=(String) regexipRange.nextElement();							
							if(!(ScanUtil.getInstance().isValidIp(regexip1))) {
								logger.log(Level.INFO,"Invalid IP range");
								throw new SDPAPIException(4001,"ipaddress");
							}
							
							// The start address is split into octets so that a short end address
							// can borrow its leading octets.
							int i=0;
							String [] iparr = new String[4];
							StringTokenizer ipSplit = new StringTokenizer(regexip1, ".");
							while (ipSplit.hasMoreTokens()) { // parsing the IP which has range format
								iparr[i++] = ipSplit.nextToken();
							}
							if (Pattern.matches("25[0-5]|2[0-4][0-9]|[0-1]?[0-9][0-9]?",regexip2Temp )) // validating the second IP
							{regexip2 = iparr[0] +"."+iparr[1] +"." +iparr[2]+"."+regexip2Temp ;
							}
							else if (Pattern.matches("(25[0-5]|2[0-4][0-9]|[0-1]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[0-1]?[0-9][0-9]?)",regexip2Temp )) 
							{regexip2 = iparr[0] +"."+iparr[1]  +"."+regexip2Temp;
							}
							else if (Pattern.matches("(25[0-5]|2[0-4][0-9]|[0-1]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[0-1]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[0-1]?[0-9][0-9]?)",regexip2Temp )) 
							{regexip2 = iparr[0] +"."+regexip2Temp;
							}
							else{regexip2=regexip2Temp;
							}
							if(!(ScanUtil.getInstance().isValidIp(regexip2))) {
								logger.log(Level.INFO,"Invalid IP range");
								throw new SDPAPIException(4001,"ipaddress: "+regexip1+"-"+regexip2);
							}
							
							if(!(IpUtil.getAddrLong(regexip1)<IpUtil.getAddrLong(regexip2))){
								logger.log(Level.INFO,"Invalid IP range");
								throw new SDPAPIException(4001,"ipaddress: "+regexip1+"-"+regexip2);
							}
							// the range must not contain 127.0.0.1
							if(((2130706433 >= IpUtil.getAddrLong(regexip1)))&&((2130706433 <= IpUtil.getAddrLong(regexip2)))){
								logger.log(Level.INFO,"Invalid IP range");
								throw new SDPAPIException(4001,"ipaddress: "+regexip1+"-"+regexip2);
								}
								
							// Ranges are kept with the expanded end, so later code can always
							// split them into two full addresses.
							checkRangeIP.add(regexip1+"-"+regexip2);
						}
						else{
							if(!(ScanUtil.getInstance().isValidIp(regexip))) {
								logger.log(Level.INFO,"Invalid IP");
								throw new SDPAPIException(4001,"ipaddress");
							}
							if(2130706433 == IpUtil.getAddrLong(regexip)){  //2130706433 : 127.0.0.1
								logger.log(Level.INFO,"Invalid IP");
								throw new SDPAPIException(4001,"ipaddress: "+regexip);
							}
								
							checkSingleIP.add(regexip);
							
						}	
					}
		}
		
		else if(fullIP ==null){
			logger.log(Level.INFO,"IP Address not provided");
			throw new SDPAPIException(4012,"ipaddress");
		}
		else if(siteId ==null){
			logger.log(Level.INFO,"Site not provided");
			throw new SDPAPIException(4012,"site");
		}
		logger.log(Level.INFO,"Started fetching Already assigned Ip addresses in SiteIPMappingvalidator-----------------");

		// Rows of the site being saved are excluded, so an update does not clash with the site's
		// own current addresses.
		SelectQuery sql=new SelectQueryImpl(Table.getTable("SiteIPMapping"));
		sql.addSelectColumn(Column.getColumn("SiteIPMapping","ID"));
		sql.addSelectColumn(Column.getColumn("SiteIPMapping","IPADDRESS"));
		sql.setCriteria(new Criteria(Column.getColumn("SiteIPMapping","SITEID"), siteId, QueryConstants.NOT_EQUAL));
		
		// Under an MSP license only sites mapped to the request's account are compared, so
		// different accounts may reuse the same addresses; this reads account.id from the bean.
		if(ServiceDeskUtil.isMSPLicense()){
			Long accId =currentObject.getJSONObject("account").getLong("id");
			Join accMapping = new Join("SiteIPMapping", "AccountSiteMapping",
                    new String[] { "SITEID" }, new String[] { "SITEID" },
                    Join.LEFT_JOIN);
			sql.addJoin(accMapping);
			sql.addSelectColumn(Column.getColumn("AccountSiteMapping","*"));
			 Criteria cri = sql.getCriteria();
	            cri = cri.and(new Criteria(
	                            Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accId,
	                            QueryConstants.EQUAL));
	            sql.setCriteria(cri);
		}
			
		DataObject dob=DataAccessUtil.getInstance().get(sql);
		// Stored values use the same comma and dash format, but their range ends must be full
		// addresses; a malformed stored entry aborts the request with 4004 rather than being
		// skipped.
		if(dob != null && dob.containsTable("SiteIPMapping")){
			
			Iterator iter=dob.getRows("SiteIPMapping");
			while(iter.hasNext()){
				Row r=(Row)iter.next();
				String alreadyAssignedIPs=(String)r.get("IPADDRESS");
				
				StringTokenizer csAlreadyAssignedip= new StringTokenizer( alreadyAssignedIPs, "," );
				while(csAlreadyAssignedip.hasMoreElements()){
						String alreadyAssignedIP = ((String) csAlreadyAssignedip.nextElement()).trim();	
						StringTokenizer alreadyAssignedIPRange = new StringTokenizer(alreadyAssignedIP, "-");
						int count=alreadyAssignedIPRange.countTokens();
						if(count == 2){
							String alreadyAssignedIP1 = (String) alreadyAssignedIPRange.nextElement();
							String alreadyAssignedIP2 =(String) alreadyAssignedIPRange.nextElement();
							if(!(ScanUtil.getInstance().isValidIp(alreadyAssignedIP1))){
								logger.log(Level.INFO,"Invalid IP Range(in DB)");
								throw new SDPAPIException(4004,"ipaddress");
							}
							if(!(ScanUtil.getInstance().isValidIp(alreadyAssignedIP2))) {
								logger.log(Level.INFO,"Invalid IP Range(in DB)");
								throw new SDPAPIException(4004,"ipaddress");
							}
							if(!(IpUtil.getAddrLong(alreadyAssignedIP1)<IpUtil.getAddrLong(alreadyAssignedIP2))){
								logger.log(Level.INFO,"Invalid IP range(in DB)");
						        throw new SDPAPIException(4004,"ipaddress");
							}
							rangeIP.add(alreadyAssignedIP1 +"-" + alreadyAssignedIP2 );
						}
						else{
							if(!(ScanUtil.getInstance().isValidIp(alreadyAssignedIP))) {
								logger.log(Level.INFO,"Invalid IP Range(in DB)");
								throw new SDPAPIException(4004,"ipaddress");
							}
							singleIP.add(alreadyAssignedIP);	
						}
				}
			}
		}
		logger.log(Level.INFO,"Started Comparing Ip address from input_data with already assigned Ip addresses in SiteIPMappingvalidator-----------------");

		// A new single address conflicts if its getAddrLong value equals that of a stored single
		// address or if it lies inside a stored range.
		for(String ip:checkSingleIP){
				Long check = IpUtil.getAddrLong(ip);
				Iterator<String> ite = singleIP.iterator();
				while(ite.hasNext()){
					String lowHigh=ite.next();
					if(IpUtil.getAddrLong(lowHigh) ==	check ){
						logger.log(Level.INFO,"Already Present IPaddress");
						throw new SDPAPIException(4008,"ipaddress:"+ip);
					}
				}
				Iterator<String> ite2 =rangeIP.iterator();
				while(ite2.hasNext()){
					String lowHigh=ite2.next();
					StringTokenizer alreadyAssignedIPRange = new StringTokenizer(lowHigh, "-");
					String lowIp= (String) alreadyAssignedIPRange.nextElement();
					String highIp = (String) alreadyAssignedIPRange.nextElement();
					if(IpUtil.isAddressInRange(ip, lowIp, highIp)){
						logger.log(Level.INFO,"Already Present IPaddress");
						throw new SDPAPIException(4008,"ipaddress:"+ip);
					}
				}
		}
		for(String ip:checkRangeIP){
			StringTokenizer ipRange = new StringTokenizer(ip, "-");
			String ip1 = (String) ipRange.nextElement();
			String ip2 =(String) ipRange.nextElement();

			Iterator<String> iterate =rangeIP.iterator();
			while(iterate.hasNext()){
				String lowHighIpAddr=iterate.next();
				StringTokenizer alreadyAssignedIPAddrRange = new StringTokenizer(lowHighIpAddr, "-");
				String lowIpAddr= (String) alreadyAssignedIPAddrRange.nextElement();
				String highIpAddr = (String) alreadyAssignedIPAddrRange.nextElement();
				if(IpUtil.isAddressInRange(ip1, lowIpAddr, highIpAddr) || IpUtil.isAddressInRange(ip2, lowIpAddr, highIpAddr)){
					logger.log(Level.INFO,"Already Present IPaddress_Range");
					throw new SDPAPIException(4008,"ipaddress:"+ip);
				}
				// This catches a stored range that lies strictly inside the new one, which the
				// end-point test above does not detect.
				if(IpUtil.getAddrLong(ip1)<=IpUtil.getAddrLong(lowIpAddr) && IpUtil.getAddrLong(ip2)>=IpUtil.getAddrLong(highIpAddr)){
					logger.log(Level.INFO,"Already Present IPaddress_Range");
					throw new SDPAPIException(4008,"ipaddress:"+ip);
				}
			}
			Iterator<String> iterate2 = singleIP.iterator();
			while(iterate2.hasNext()){
				String lowHighIpAddr2=iterate2.next();
				if(IpUtil.isAddressInRange(lowHighIpAddr2,ip1, ip2)){
					logger.log(Level.INFO,"Already Present IPaddress_Range");
					throw new SDPAPIException(4008,"ipaddress:"+ip);
				}
			}
			
		}
		
		// Each address is round-tripped through getAddrLong and convertAddr, so the saved text
		// uses convertAddr's form, and the set drops duplicates. The joined order follows HashSet
		// iteration, not the input order.
		HashSet<String> optimisedIP =new HashSet<String>();
		for(String ip:checkSingleIP){
			
				optimisedIP.add(IpUtil.convertAddr(IpUtil.getAddrLong(ip)));
		}
		Iterator<String> ite =checkRangeIP.iterator();
		while(ite.hasNext()){
			String lowHigh=ite.next();
			StringTokenizer alreadyAssignedIPRange = new StringTokenizer(lowHigh, "-");
			String lowIp= (String) alreadyAssignedIPRange.nextElement();
			String highIp = (String) alreadyAssignedIPRange.nextElement();
			String fullIp=IpUtil.convertAddr(IpUtil.getAddrLong(lowIp)) + "-"+IpUtil.convertAddr(IpUtil.getAddrLong(highIp));
			if(!optimisedIP.contains(fullIp)){
				optimisedIP.add(fullIp);
			}
		}
		// This is reached when the input holds only separators, such as ",", which passes the
		// blank check but yields no tokens.
		if(optimisedIP.size()==0){
			throw new SDPAPIException(4012,"ipaddress");
		}
		// The normalised list replaces the request's ipaddress in the bean.
		currentObject.put("ipaddress",String.join(",",optimisedIP));
		logger.log(Level.INFO,"Leaving ADD/UPDATE operation in SiteIPMappingvalidator-----------------");
		return valid;

	}
	
	

}
