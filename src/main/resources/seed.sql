-- Rows the code expects before a user adds anything. Names are the ones the code looks up.

-- The portal (helpdesk) this database holds
INSERT INTO "PortalType" ("ID", "NAME") VALUES (1, 'IT');
INSERT INTO "PortalStatus" ("ID", "NAME") VALUES (1, 'Active');
INSERT INTO "HelpDeskDetails" ("ID", "NAME", "DESCRIPTION", "ISDEFAULT", "TYPEID", "STATUSID") VALUES (1, 'IT Helpdesk', 'IT Helpdesk', TRUE, 1, 1);

-- The default site
INSERT INTO "SDOrganization" ("ORG_ID", "NAME") VALUES (1, 'Base Site');
INSERT INTO "SiteDefinition" ("SITEID", "ISDEFAULTSITE", "ISDELETED") VALUES (1, TRUE, FALSE);

-- Roles (every role name the code checks) of the one authentication service
INSERT INTO "AaaService" ("SERVICE_ID", "NAME") VALUES (1, 'System');
INSERT INTO "AaaRole" ("ROLE_ID", "NAME", "SERVICE_ID") VALUES
 (1, 'SDAdmin', 1), (2, 'SDOrgAdmin', 1), (3, 'SDSiteAdmin', 1), (4, 'SDGuest', 1), (5, 'SDReport', 1),
 (6, 'ReportConfigAdmin', 1), (7, 'SDChangeManager', 1), (8, 'SDCMDBAdmin', 1), (9, 'SDCMDBManager', 1), (10, 'AERemoteControl', 1),
 (11, 'DCAdmin', 1), (12, 'DCGuest', 1), (13, 'MDMPAdmin', 1), (14, 'HelpdeskConfig', 1), (15, 'TaskConfig', 1),
 (16, 'ViewRequester', 1), (17, 'CreateRequester', 1), (18, 'SDAccountAdmin', 1), (19, 'SDAccountManager', 1), (20, 'ConfigureCMDB', 1),
 (21, 'ViewCI', 1), (22, 'CreateCI', 1), (23, 'ModifyCI', 1), (24, 'DeleteCI', 1), (25, 'ViewAssociatedCI', 1),
 (26, 'ViewInventoryWS', 1), (27, 'CreateInventoryWS', 1), (28, 'ModifyInventoryWS', 1), (29, 'DeleteInventoryWS', 1), (30, 'ViewResourceManagement', 1),
 (31, 'ViewSoftware', 1), (32, 'ViewPR', 1), (33, 'CreatePR', 1), (34, 'ModifyPR', 1), (35, 'ViewPurchaseOrder', 1),
 (36, 'CreatePurchaseOrder', 1), (37, 'ModifyPurchaseOrder', 1), (38, 'ViewContract', 1), (39, 'ViewRequests', 1), (40, 'ModifyRequests', 1),
 (41, 'ViewReleases', 1), (42, 'BookingAdmin', 1), (43, 'BookingTechnician', 1);
INSERT INTO "SDRoles" ("ROLE_ID", "IS_AI_AGENT_ROLE") SELECT "ROLE_ID", FALSE FROM "AaaRole";

-- The administrator (user 1, a technician) and the system user (user 2)
INSERT INTO "AaaUser" ("USER_ID", "FIRST_NAME") VALUES (1, 'administrator'), (2, 'System');
INSERT INTO "AaaLogin" ("LOGIN_ID", "NAME", "DOMAINNAME", "USER_ID") VALUES (1, 'administrator', '-', 1), (2, 'system', '-', 2);
INSERT INTO "AaaAccount" ("ACCOUNT_ID", "LOGIN_ID") VALUES (1, 1), (2, 2);
INSERT INTO "AaaContactInfo" ("CONTACTINFO_ID", "EMAILID") VALUES (1, 'administrator@localhost');
INSERT INTO "AaaUserContactInfo" ("USER_ID", "CONTACTINFO_ID") VALUES (1, 1);
INSERT INTO "SDUser" ("USERID", "STATUS") VALUES (1, 'ACTIVE'), (2, 'ACTIVE');
INSERT INTO "HelpDeskCrew" ("TECHNICIANID") VALUES (1);
INSERT INTO "PortalUsers" ("ID", "USERID", "HELPDESKID", "STATUS") VALUES (1, 1, 1, 'ACTIVE');
INSERT INTO "UserDefaultHelpdesk" ("USERID", "HELPDESKID") VALUES (1, 1);
INSERT INTO "PortalOwners" ("HELPDESKID", "USERID") VALUES (1, 1);
INSERT INTO "AaaAuthorizedRole" ("ACCOUNT_ID", "ROLE_ID")
 SELECT 1, "ROLE_ID" FROM "AaaRole" WHERE "NAME" NOT IN ('SDSiteAdmin', 'SDAccountManager', 'BookingTechnician', 'DCAdmin', 'DCGuest', 'MDMPAdmin', 'AERemoteControl', 'ViewRequester');
INSERT INTO "SDAuthorizedRole" ("ACCOUNT_ID", "ROLE_ID") SELECT "ACCOUNT_ID", "ROLE_ID" FROM "AaaAuthorizedRole";

-- Asset states: STATEDESC holds the name the code compares ("In Use" ...), DISPLAYSTATE the same name
INSERT INTO "ResourceState" ("RESOURCESTATEID", "DISPLAYSTATE", "STATEDESC", "MAINTAINOWNERSHIP", "ISOWNERSHIPMANDATORY", "ISLOANABLE") VALUES
 (1, 'In Use', 'In Use', TRUE, TRUE, FALSE),
 (2, 'In Store', 'In Store', FALSE, FALSE, TRUE),
 (3, 'In Repair', 'In Repair', TRUE, FALSE, FALSE),
 (4, 'Expired', 'Expired', FALSE, FALSE, FALSE),
 (5, 'Disposed', 'Disposed', FALSE, FALSE, FALSE),
 (6, 'To Be Returned', 'To Be Returned', TRUE, TRUE, FALSE);

-- Product kinds and categories
INSERT INTO "ResourceType" ("RESOURCETYPEID", "TYPE") VALUES (1, 'Asset'), (2, 'Component'), (3, 'Software'), (4, 'Consumable');
INSERT INTO "ResourceCategory" ("RESOURCECATEGORYID", "CATEGORY") VALUES (1, 'IT'), (2, 'Non-IT');
INSERT INTO "SoftwareType" ("SOFTWARETYPEID", "SOFTWARETYPE") VALUES (1, 'Managed');

-- Costs and depreciation
INSERT INTO "ResourceCostFactor" ("RESOURCECOSTFACTORID", "COSTFACTOR", "COSTFACTORDESC") VALUES
 (1, 'Purchase Cost', 'Purchase Cost'), (2, 'Service Cost', 'Service Cost'), (3, 'Disposal Cost', 'Disposal Cost'),
 (4, 'Move/Change Cost', 'Move/Change Cost'), (5, 'Others', 'Others');
INSERT INTO "DepreciationType" ("DEPRECIATIONTYPEID", "DEPRECIATIONTYPE") VALUES
 (1, 'Straight Line'), (2, 'Declining Balance'), (3, 'Sum Of The Years Digit'), (4, 'Double Declining Balance');

-- Asset operation sources and statuses
INSERT INTO "OperationSource" ("SOURCEID", "NAME") VALUES
 (1, 'API'), (2, 'CSV'), (3, 'CLIENT'), (4, 'SCAN'), (5, 'OTHERS'), (6, 'INTEGRATION'), (7, 'MOBILE CLIENT'), (8, 'INTERNAL API'), (9, 'EXTERNAL API');
INSERT INTO "OperationStatus" ("STATUS_ID", "NAME", "DISPLAY_NAME", "IS_SUCCESS") VALUES
 (1, 'COMPLETE', 'Complete', TRUE), (2, 'ERROR', 'Error', FALSE), (3, 'NO_DIFF', 'No Difference', TRUE), (4, 'PARTIAL', 'Partial', FALSE);

-- Statuses
INSERT INTO "AcknowledgementStatus" ("ID", "INTERNALNAME") VALUES
 (1, 'pending'), (2, 'partially_acknowledged'), (3, 'acknowledged'), (4, 'canceled'), (5, 'received'), (6, 'not_received');
INSERT INTO "AssetBookingStatus" ("STATUSID", "INTERNAL_NAME", "NAME", "ISDELETED") VALUES (1, 'Loaned', 'Loaned', FALSE), (2, 'Canceled', 'Canceled', FALSE);
INSERT INTO "POStatus" ("STATUSID", "STATUSNAME") VALUES
 (1, 'Open'), (2, 'Pending Approval'), (3, 'Approved'), (4, 'Rejected'), (5, 'Ordered'), (6, 'Partially Received'),
 (7, 'Items Received'), (8, 'Invoice Received'), (9, 'Payment Done'), (10, 'To Be Sent'), (11, 'Closed'), (12, 'Canceled');

-- Barcodes
INSERT INTO "BarcodeTypes" ("BARCODETYPEID", "BARCODETYPE") VALUES (1, 'code128');
INSERT INTO "BarcodeGenerationTypes" ("GENERATIONTYPEID", "TYPE") VALUES (1, 'Manual'), (2, 'Sequential'), (3, 'Mapping Field');

-- Notification rules the scheduled tasks read (enabled; ESCALATEAFTER in days)
INSERT INTO "NotificationContent" ("NOTIFICATIONCONTENTID", "NOTIFICATIONTYPE", "ISENABLED", "ESCALATEAFTER", "SUBJECT", "CONTENT") VALUES
 (1, 'notifyThresholdCountCrossover', TRUE, NULL, 'Asset count below threshold', 'The available count of a product has fallen below its threshold.'),
 (2, 'AcknowledgementPendingReminder', TRUE, 3, 'Asset acknowledgement pending', 'Please acknowledge the assets assigned to you.'),
 (3, 'AssignOwnerNotification', TRUE, NULL, 'Asset assigned', 'An asset has been assigned to you.'),
 (4, 'NewLoanNotification', TRUE, NULL, 'Asset loaned', 'An asset has been loaned to you.');

-- Global settings the code parses without a default
INSERT INTO "GlobalConfig" ("CATEGORY", "PARAMETER", "PARAMVALUE") VALUES
 ('ERRORLOG_CLEANUP_TASK', 'BATCH_SIZE', '10000'),
 ('ERRORLOG_CLEANUP_TASK', 'ERROR_RETAIN_DAYS', '90'),
 ('CLEANUP_TASK', 'CLEANUP_ERROR_LOG_LIMIT', '30'),
 ('CANVAS', 'CANVAS_LIMIT', '25'),
 ('EXSISCAN', 'EXSI_MAXCOUNT_VALUE', '1000'),
 ('SNMP_SYNC', 'REMOTE_SNMP_MODEL', '0'),
 ('SNMP_SYNC', 'REMOTE_SNMP_FIELD', '0'),
 ('SNMP_SYNC', 'SNMP_SYNC_SCHEDULE', '0'),
 ('integration', 'MAX_PARAMS', '10'),
 ('integration', 'MAX_HEADER', '10'),
 ('GlobalVariables', 'GV_GROUP_LiMIT', '10'),
 ('GlobalVariables', 'GV_VARIABLE_LiMIT', '50'),
 ('CMDB', 'MAX_COUNT_OF_CITYPE', '300'),
 ('CMDB', 'MAX_COUNT_OF_FIELDS_IN_LAYOUT', '50'),
 ('CMDB', 'MAX_COUNT_OF_REFER_FIELDS_IN_LAYOUT', '10'),
 ('asset', 'MAX_COUNT_OF_FIELDS_IN_LAYOUT', '50'),
 ('asset', 'MAX_COUNT_OF_REFER_FIELDS_IN_LAYOUT', '30'),
 ('FileAttachment', 'AttachmentSize', '10');

-- Generated keys continue after the seeded rows
ALTER TABLE "PortalType" ALTER COLUMN "ID" RESTART WITH 100;
ALTER TABLE "PortalStatus" ALTER COLUMN "ID" RESTART WITH 100;
ALTER TABLE "HelpDeskDetails" ALTER COLUMN "ID" RESTART WITH 100;
ALTER TABLE "SDOrganization" ALTER COLUMN "ORG_ID" RESTART WITH 100;
ALTER TABLE "AaaService" ALTER COLUMN "SERVICE_ID" RESTART WITH 100;
ALTER TABLE "AaaRole" ALTER COLUMN "ROLE_ID" RESTART WITH 100;
ALTER TABLE "AaaUser" ALTER COLUMN "USER_ID" RESTART WITH 100;
ALTER TABLE "AaaLogin" ALTER COLUMN "LOGIN_ID" RESTART WITH 100;
ALTER TABLE "AaaAccount" ALTER COLUMN "ACCOUNT_ID" RESTART WITH 100;
ALTER TABLE "AaaContactInfo" ALTER COLUMN "CONTACTINFO_ID" RESTART WITH 100;
ALTER TABLE "PortalUsers" ALTER COLUMN "ID" RESTART WITH 100;
ALTER TABLE "ResourceState" ALTER COLUMN "RESOURCESTATEID" RESTART WITH 100;
ALTER TABLE "ResourceType" ALTER COLUMN "RESOURCETYPEID" RESTART WITH 100;
ALTER TABLE "ResourceCategory" ALTER COLUMN "RESOURCECATEGORYID" RESTART WITH 100;
ALTER TABLE "SoftwareType" ALTER COLUMN "SOFTWARETYPEID" RESTART WITH 100;
ALTER TABLE "ResourceCostFactor" ALTER COLUMN "RESOURCECOSTFACTORID" RESTART WITH 100;
ALTER TABLE "DepreciationType" ALTER COLUMN "DEPRECIATIONTYPEID" RESTART WITH 100;
ALTER TABLE "OperationSource" ALTER COLUMN "SOURCEID" RESTART WITH 100;
ALTER TABLE "OperationStatus" ALTER COLUMN "STATUS_ID" RESTART WITH 100;
ALTER TABLE "AcknowledgementStatus" ALTER COLUMN "ID" RESTART WITH 100;
ALTER TABLE "AssetBookingStatus" ALTER COLUMN "STATUSID" RESTART WITH 100;
ALTER TABLE "POStatus" ALTER COLUMN "STATUSID" RESTART WITH 100;
ALTER TABLE "BarcodeTypes" ALTER COLUMN "BARCODETYPEID" RESTART WITH 100;
ALTER TABLE "BarcodeGenerationTypes" ALTER COLUMN "GENERATIONTYPEID" RESTART WITH 100;
ALTER TABLE "NotificationContent" ALTER COLUMN "NOTIFICATIONCONTENTID" RESTART WITH 100;
