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
INSERT INTO "AaaAccount" ("ACCOUNT_ID", "LOGIN_ID", "SERVICE_ID") VALUES (1, 1, 1), (2, 2, 1);
INSERT INTO "AaaContactInfo" ("CONTACTINFO_ID", "EMAILID") VALUES (1, 'administrator@localhost'), (2, 'system@localhost');
INSERT INTO "AaaUserContactInfo" ("USER_ID", "CONTACTINFO_ID") VALUES (1, 1), (2, 2);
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
INSERT INTO "SoftwareType" ("SOFTWARETYPEID", "SOFTWARETYPE") VALUES (1, 'Managed'), (2, 'UnIdentified');
-- The category of software that names none (the older CMDB API's software)
INSERT INTO "SoftwareCategory" ("CATEGORYID", "NAME") VALUES (1, 'Others');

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
INSERT INTO "AssetBookingStatus" ("STATUSID", "INTERNAL_NAME", "NAME", "ISDELETED") VALUES (1, 'Loaned', 'Loaned', FALSE), (2, 'Canceled', 'Canceled', FALSE), (3, 'Ready For Pickup', 'Ready For Pickup', FALSE);
-- Asset booking is on: a booking lasts at most 30 days and starts within 90 days (AssetBookingUtil.getBookingSettings)
INSERT INTO "BookingSettings" ("ISBOOKINGENABLED", "BOOKINGALLOWEDDAYS", "PREBOOKINGMINDAYS", "PREBOOKINGMAXDAYS") VALUES (TRUE, 30, 0, 90);
INSERT INTO "POStatus" ("STATUSID", "STATUSNAME") VALUES
 (1, 'Open'), (2, 'Pending Approval'), (3, 'Approved'), (4, 'Rejected'), (5, 'Ordered'), (6, 'Partially Received'),
 (7, 'Items Received'), (8, 'Invoice Received'), (9, 'Payment Done'), (10, 'To Be Sent'), (11, 'Closed'), (12, 'Canceled');

-- Barcodes
INSERT INTO "BarcodeTypes" ("BARCODETYPEID", "BARCODETYPE") VALUES (1, 'code128');
INSERT INTO "BarcodeGenerationTypes" ("GENERATIONTYPEID", "TYPE") VALUES (1, 'Manual'), (2, 'Sequential'), (3, 'Mapping Field');

-- Notification rules the scheduled tasks read (enabled; ESCALATEAFTER in days)
INSERT INTO "NotificationContent" ("NOTIFICATIONCONTENTID", "NOTIFICATIONTYPE", "ISENABLED", "ESCALATEAFTER", "SUBJECT", "CONTENT") VALUES
 (1, 'notifyThresholdCountCrossover', TRUE, NULL, 'Asset count below threshold', 'The available count of these products at $SiteName has fallen below their threshold: <table>$ProductName</table>'),
 (2, 'AcknowledgementPendingReminder', TRUE, 3, 'Asset acknowledgement pending', 'Please acknowledge the assets assigned to you.'),
 (3, 'AssignOwnerNotification', TRUE, NULL, 'Asset assigned', 'An asset has been assigned to you.'),
 (4, 'NewLoanNotification', TRUE, NULL, 'Asset loaned', 'An asset has been loaned to you.'),
 (12, 'AcknowledgementReceivedNotification', TRUE, NULL, 'Asset acknowledgement received', 'Dear $UserName, your receipt of $AssetName is recorded.'),
 (13, 'AcknowledgementNotReceivedNotification', TRUE, NULL, 'Asset acknowledgement: not received', 'Dear $UserName, $AssetName is recorded as not received by you.');
-- The pending acknowledgement reminder's template: the assets by name (AcknowledgementUtil.reminderNotificationEnabled)
INSERT INTO "NotificationTemplate" ("TEMPLATEID", "NOTIFICATIONCONTENTID", "VARIABLENAME") VALUES (1, 2, '$AssetName');
INSERT INTO "NotificationTemplateFields" ("NOTIFICATIONTEMPLATEFIELDID", "TEMPLATEID", "FIELDNAME", "COLUMNNAME", "DISPLAYNAME", "ISSELECTED") VALUES (1, 1, 'name', 'RESOURCENAME', 'Asset Name', TRUE);
ALTER TABLE "NotificationTemplate" ALTER COLUMN "TEMPLATEID" RESTART WITH 100;
ALTER TABLE "NotificationTemplateFields" ALTER COLUMN "NOTIFICATIONTEMPLATEFIELDID" RESTART WITH 100;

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
 ('UEM_CLOUD', 'SCHEDULE_INTERVAL', '1440'),
 ('GlobalVariables', 'GV_GROUP_LiMIT', '10'),
 ('GlobalVariables', 'GV_VARIABLE_LiMIT', '50'),
 ('CMDB', 'MAX_COUNT_OF_CITYPE', '300'),
 ('CMDB', 'MAX_COUNT_OF_FIELDS_IN_LAYOUT', '50'),
 ('CMDB', 'MAX_COUNT_OF_REFER_FIELDS_IN_LAYOUT', '10'),
 ('asset', 'MAX_COUNT_OF_FIELDS_IN_LAYOUT', '50'),
 ('asset', 'MAX_COUNT_OF_REFER_FIELDS_IN_LAYOUT', '30'),
 ('asset', 'REORDER_SUBFORMS', 'false'),
 ('barcodes', 'countLimit', '100'),
 ('FileAttachment', 'AttachmentSize', '10'),
 ('Notification', 'IMAGE_NOTIFY_TYPES', 'AcknowledgeRequest, ResolveRequest, AddNote');

-- The schedules that tasks.properties names (Task_Input: ADMIN_STATUS 3 on, 4 off), the mail debug switch-off of the
-- default helpdesk (EmailDebugSchedule_<helpdesk id>) among them
INSERT INTO "Schedule" ("SCHEDULE_ID", "IS_ENABLED", "SCHEDULE_NAME") VALUES
 (1, TRUE, 'SnmpDataSyncSchedule'), (2, TRUE, 'AzureFullUserSyncSchedule'), (3, TRUE, 'AzureDeltaUserSyncSchedule'),
 (4, TRUE, 'FileCleanupSchedule'), (5, TRUE, 'SoftwareMeteringCalculatorSchedule'), (6, TRUE, 'EmailDebugSchedule_1');
INSERT INTO "Task_Input" ("SCHEDULE_ID", "SCHEDULE_NAME", "ADMIN_STATUS") SELECT "SCHEDULE_ID", "SCHEDULE_NAME", 3 FROM "Schedule";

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
ALTER TABLE "SoftwareCategory" ALTER COLUMN "CATEGORYID" RESTART WITH 100;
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
ALTER TABLE "Schedule" ALTER COLUMN "SCHEDULE_ID" RESTART WITH 100;

-- The two built-in organization roles (OrgRolesHandler hides ids 1 and 2)
INSERT INTO "OrgRoles" ("ORGROLEID", "ASSOCIATEDENTITY", "ORGROLENAME") VALUES (1, 'DEPARTMENT', '$DEPT_HEAD$'), (2, 'USER', '$REPORTING_TO$');
INSERT INTO "RoleDefinition" ("ROLEID") VALUES (1), (2);
ALTER TABLE "OrgRoles" ALTER COLUMN "ORGROLEID" RESTART WITH 100;
ALTER TABLE "RoleDefinition" ALTER COLUMN "ROLEID" RESTART WITH 100;

-- A product type for products to refer to
INSERT INTO "ComponentType" ("COMPONENTTYPEID", "COMPONENTTYPENAME", "INACTIVE", "IS_CHILD_ALLOWED", "RESOURCETYPEID", "RESOURCECATEGORYID", "HIERARCHY_LEVEL", "ISDEFAULT") VALUES (1, 'Workstation', FALSE, FALSE, 1, 1, 3, TRUE);
ALTER TABLE "ComponentType" ALTER COLUMN "COMPONENTTYPEID" RESTART WITH 100;

-- A vendor and a service for vendor associations
INSERT INTO "VendorDefinition" ("VENDORID", "NAME", "ISDELETED") VALUES (1, 'Dell', FALSE);
INSERT INTO "ServiceDefinition" ("SERVICEID", "NAME") VALUES (1, 'Maintenance');
ALTER TABLE "VendorDefinition" ALTER COLUMN "VENDORID" RESTART WITH 100;
ALTER TABLE "ServiceDefinition" ALTER COLUMN "SERVICEID" RESTART WITH 100;

-- A region for region role associations
INSERT INTO "RegionDefinition" ("REGIONID", "REGIONNAME") VALUES (1, 'Global');
ALTER TABLE "RegionDefinition" ALTER COLUMN "REGIONID" RESTART WITH 100;

-- The remote control tools
INSERT INTO "RDSMethods" ("ID", "NAME") VALUES (1, 'UEM Product');
ALTER TABLE "RDSMethods" ALTER COLUMN "ID" RESTART WITH 100;

-- The states of a scan job
INSERT INTO "ScanJobStatus" ("STATUSID", "STATUSNAME") VALUES (1, 'IN_PROGRESS'), (2, 'SUCCESS'), (3, 'FAILED');

-- An OAuth provider for features to belong to
INSERT INTO "OAuthProviders" ("ID", "NAME", "CLIENT_ID", "ENDPOINT_URL", "TOKEN_URL") VALUES (1, 'Seed IdP', 'sdp', 'http://localhost/authorize', 'http://localhost/token');
ALTER TABLE "OAuthProviders" ALTER COLUMN "ID" RESTART WITH 100;

-- A software manufacturer
INSERT INTO "SoftwareManufacturer" ("MANUFACTURERID", "NAME") VALUES (1, 'Adobe');
ALTER TABLE "SoftwareManufacturer" ALTER COLUMN "MANUFACTURERID" RESTART WITH 100;

-- A software for installations to refer to
INSERT INTO "SoftwareList" ("SOFTWAREID", "SOFTWARENAME", "SWMANUFACTURERID", "SOFTWARETYPEID") VALUES (1, 'Seed Viewer', 1, 1), (2, 'Seed Reader', 1, 1);
ALTER TABLE "SoftwareList" ALTER COLUMN "SOFTWAREID" RESTART WITH 100;

-- The usage classes of metered software and the default metering rule that software without a rule of its own is
-- classed by (SoftwareMeteringCalculatorUtil; run counts and run time in seconds, over 90 days)
INSERT INTO "SoftwareUsageTypes" ("USAGETYPE") VALUES ('Frequently Used'), ('Occasionally Used'), ('Rarely Used');
INSERT INTO "SWMeteringConfiguration" ("CONFIGNAME", "ISDEFAULT", "OPERATOR", "MINRUNCOUNT", "MAXRUNCOUNT", "MINRUNTIME", "MAXRUNTIME") VALUES
 ('Default', TRUE, 'OR', 5, 30, 3600, 36000);

-- The acknowledgement configuration is the row with id 1 (AcknowledgementUtil); it holds the next display id
INSERT INTO "AcknowledgementConfig" ("ACKNOWLEDGEMENTCONFIGID", "ISENABLED", "CUSTOMACKNOWLEDGEMENTID") VALUES (1, FALSE, 1);
INSERT INTO "AcknowledgementConfigProps" ("ID", "ACKNOWLEDGEMENTCONFIGID") VALUES (1, 1);
ALTER TABLE "AcknowledgementConfig" ALTER COLUMN "ACKNOWLEDGEMENTCONFIGID" RESTART WITH 100;
ALTER TABLE "AcknowledgementConfigProps" ALTER COLUMN "ID" RESTART WITH 100;

-- The states of an automatic upgrade (AuPatchDetailHandler, SDAutoUpgradeUtil)
INSERT INTO "UpgradeStatus" ("ID", "NAME") VALUES (1, 'au.version'), (2, 'au.download'), (3, 'au.hotswapSuccess'), (4, 'au.hotswapReschedule'),
 (5, 'au.restartMsg'), (6, 'au.restart'), (7, 'au.patchRemovedFromServer'), (8, 'au.patchRemovedFromLocal'), (9, 'au.latestVersion'), (10, 'au.installationCompleted');
ALTER TABLE "UpgradeStatus" ALTER COLUMN "ID" RESTART WITH 100;

-- The module categories the code looks up by name (CustomModuleUtil.getCategoryId)
INSERT INTO "EntityCategories" ("CATEGORY_ID", "NAME") VALUES (1, 'asset'), (2, 'cmdb'), (3, 'software_product'), (4, 'ci_type_association'), (5, 'custom_module'), (6, 'purchase_order');

-- An asset of the administrator for the asset sub-entities (acknowledgements, costs, history); assets themselves sit behind the licence
INSERT INTO "ComponentDefinition" ("COMPONENTID", "COMPONENTNAME", "COMPONENTTYPEID") VALUES (1, 'Latitude 5440', 1);
INSERT INTO "Resources" ("RESOURCEID", "ENTITY_ID", "RESOURCENAME", "COMPONENTID", "RESOURCESTATEID", "RESOURCETYPEID", "RESOURCECATEGORYID", "SITEID", "ISLOANABLE") VALUES (1, 1, 'LT-0001', 1, 1, 1, 1, 1, TRUE);
INSERT INTO "ResourceOwner" ("RESOURCEOWNERID", "RESOURCEID", "USERID") VALUES (1, 1, 1);
INSERT INTO "SystemInfo" ("WORKSTATIONID", "WORKSTATIONNAME") VALUES (1, 'LT-0001');
ALTER TABLE "ComponentDefinition" ALTER COLUMN "COMPONENTID" RESTART WITH 100;
ALTER TABLE "Resources" ALTER COLUMN "RESOURCEID" RESTART WITH 100;
ALTER TABLE "ResourceOwner" ALTER COLUMN "RESOURCEOWNERID" RESTART WITH 100;

-- The automatic upgrade switches (AUHandler) and the approval settings (ApprovalConfigSettingsHandler)
INSERT INTO "AUSettings" ("SETTINGS_ID", "PARAMETER", "PARAMVALUE") VALUES (1, 'isAUEnabled', FALSE), (2, 'isHotswapEnabled', FALSE);
INSERT INTO "ApprovalConfigurations" ("ID", "CATEGORY", "PARAMETER", "PARAMVALUE") VALUES (1, 'Approval_Clarification', 'ISENABLED', 'true'), (2, 'Approval_Reminder', 'ScheduleTime', '135');
INSERT INTO "AUNotification" ("ID") VALUES (1);
ALTER TABLE "AUNotification" ALTER COLUMN "ID" RESTART WITH 100;

-- A product tour for slides and progress to belong to
INSERT INTO "TourDetails" ("ID", "NAME", "LANGUAGE", "MODULE", "IS_SSP", "IS_PUBLISHED", "HAS_DRAFT", "VIEWS") VALUES (1, 'Seed tour', 'en_US', 'SDP', FALSE, TRUE, FALSE, 0);
ALTER TABLE "TourDetails" ALTER COLUMN "ID" RESTART WITH 100;


-- A workflow timer for stages to belong to
INSERT INTO "Timer" ("TIMER_ID", "NAME", "MODULE", "IS_ACTIVE") VALUES (1, 'Seed timer', 'request', TRUE);
ALTER TABLE "Timer" ALTER COLUMN "TIMER_ID" RESTART WITH 100;

-- The mail of a finished audit log export (AuditLogExportJobExecutor fills $UserName, $FileURL, $ExpiryDate)
INSERT INTO "NotificationContent" ("NOTIFICATIONCONTENTID", "NOTIFICATIONTYPE", "ISENABLED", "SUBJECT", "CONTENT") VALUES
 (5, 'auditexportnotification', TRUE, 'Audit log export ready', 'Dear $UserName, the audit log export is ready at $FileURL until $ExpiryDate.');
-- The approval mails of purchase requests and orders (PurchaseRepository.getPRFullDetails, POUtil.getPurchaseOrderDetails fill them; $Link is the approval's link)
-- and of backup approvers (BackupApproverUtil)
INSERT INTO "NotificationContent" ("NOTIFICATIONCONTENTID", "NOTIFICATIONTYPE", "ISENABLED", "SUBJECT", "CONTENT") VALUES
 (6, 'PRPendingApprovalNotification', TRUE, 'Purchase request $RequestID awaits your approval', 'Dear $ApproverName, the purchase request $RequestID ($Title) of $RequestedBy, total cost $TotalCost, awaits your approval. $Comment Open $Link to approve or reject it.'),
 (7, 'POPendingApprovalNotification', TRUE, 'Purchase order $PURCHASEORDERID awaits your approval', 'Dear $ApproverName, the purchase order $PURCHASEORDERID of $VendorName awaits your approval. $Comment Open $Link to approve or reject it.'),
 (8, 'BackupApproverConfig', TRUE, '$BackupApprover approves for $Approver', '$BackupApprover approves for $Approver from $FromDate to $ToDate. $Comments'),
 (9, 'BackupApproverConfigCancelled', TRUE, '$BackupApprover no longer approves for $Approver', 'The backup approval of $BackupApprover for $Approver from $FromDate to $ToDate is cancelled. $CancelComments'),
 (10, 'ApprovalSendToBackupApprover', TRUE, '$ModuleDetails was sent to $BackupApprover', 'Dear $ApproverName, your approval of $ModuleDetails was sent to your backup approver $BackupApprover: $Link'),
 (11, 'BackupApproverAction', TRUE, '$BackupApprover $ApprovalAction $ModuleDetails', 'Dear $ApproverName, your backup approver $BackupApprover $ApprovalAction $ModuleDetails: $Link');

-- Attachment settings the file cleanup task parses without a default (rows a pass; minutes temporary files are kept)
INSERT INTO "AttachmentConfig" ("PARAMETER", "PARAMVALUE") VALUES ('File_Cleanup_Batch_Count', '500'), ('RETAINING_TIME_FOR_TEMPORARY_FILES', '60');

-- The version the older API answers with (SDPAPIXMLUtil.getAPISettings)
INSERT INTO "APISettings" ("APIVERSION") VALUES ('1.0');
-- The monitoring products whose devices and relationships come through the integration servlets (IntegrationUtil.getServiceID)
INSERT INTO "ServiceDefinition" ("NAME") VALUES ('OpManager'), ('Applications Manager');

-- A software license for upgrade licenses to refer to (the license of asset 1)
INSERT INTO "SoftwareLicenses" ("RESOURCEID", "SOFTWAREID", "INSTALLATIONSALLOWED") VALUES (1, 1, 5);

-- The modules there before a user adds any (EntityDefinition; an asset, consumable or software module has its product type row
-- in ComponentType under the same id): the asset tree under asset_asset (module 1, Workstation, is asset_computer's), the
-- consumables, the software, and the CMDB's CI types under cmdb. Statuses of a module (CustomModuleUtil.getStatusName).
INSERT INTO "EntityStatus" ("STATUS_ID", "NAME") VALUES (1, 'draft'), (2, 'published');
INSERT INTO "EntityDefinition" ("ENTITY_ID", "API_NAME", "API_PLURAL_NAME", "DISPLAY_NAME", "DISPLAY_PLURAL_NAME", "CATEGORY_ID", "PARENT_ID", "STATUS_ID", "IS_ACTIVE", "IS_CUSTOM") VALUES
 (1, 'asset_workstation', 'asset_workstations', 'Workstation', 'Workstations', 1, 3, 2, TRUE, FALSE),
 (2, 'asset_asset', 'asset_assets', 'Asset', 'Assets', 1, NULL, 2, TRUE, FALSE),
 (3, 'asset_computer', 'asset_computers', 'Computer', 'Computers', 1, 2, 2, TRUE, FALSE),
 (4, 'asset_server', 'asset_servers', 'Server', 'Servers', 1, 3, 2, TRUE, FALSE),
 (5, 'asset_mobile_device', 'asset_mobile_devices', 'Mobile Device', 'Mobile Devices', 1, 2, 2, TRUE, FALSE),
 (6, 'asset_printer', 'asset_printers', 'Printer', 'Printers', 1, 2, 2, TRUE, FALSE),
 (7, 'asset_router', 'asset_routers', 'Router', 'Routers', 1, 2, 2, TRUE, FALSE),
 (8, 'asset_switch', 'asset_switches', 'Switch', 'Switches', 1, 2, 2, TRUE, FALSE),
 (9, 'asset_access_point', 'asset_access_points', 'Access Point', 'Access Points', 1, 2, 2, TRUE, FALSE),
 (10, 'asset_firewall', 'asset_firewalls', 'Firewall', 'Firewalls', 1, 2, 2, TRUE, FALSE),
 (11, 'asset_ips', 'asset_ipses', 'IPS', 'IPS', 1, 2, 2, TRUE, FALSE),
 (12, 'asset_ntp', 'asset_ntps', 'NTP', 'NTPs', 1, 2, 2, TRUE, FALSE),
 (13, 'asset_rack', 'asset_racks', 'Rack', 'Racks', 1, 2, 2, TRUE, FALSE),
 (14, 'asset_storage_device', 'asset_storage_devices', 'Storage Device', 'Storage Devices', 1, 2, 2, TRUE, FALSE),
 (15, 'asset_ups', 'asset_upses', 'UPS', 'UPS', 1, 2, 2, TRUE, FALSE),
 (16, 'asset_video_encoder', 'asset_video_encoders', 'Video Encoder', 'Video Encoders', 1, 2, 2, TRUE, FALSE),
 (17, 'asset_room_sensor', 'asset_room_sensors', 'Room Sensor', 'Room Sensors', 1, 2, 2, TRUE, FALSE),
 (18, 'asset_ip_phone', 'asset_ip_phones', 'IP Phone', 'IP Phones', 1, 2, 2, TRUE, FALSE),
 (19, 'asset_cisco_ip_phone', 'asset_cisco_ip_phones', 'Cisco IP Phone', 'Cisco IP Phones', 1, 18, 2, TRUE, FALSE),
 (20, 'consumable_consumable', 'consumable_consumables', 'Consumable', 'Consumables', 1, NULL, 2, TRUE, FALSE),
 (21, 'software', 'softwares', 'Software', 'Software', 3, NULL, 2, TRUE, FALSE),
 (30, 'cmdb', 'cmdbs', 'Configuration Item', 'Configuration Items', 2, NULL, 2, TRUE, FALSE),
 (31, 'ci_status', 'ci_statuses', 'CI Status', 'CI Statuses', 2, NULL, 2, TRUE, FALSE),
 (32, 'cmdb_departmentci', 'cmdb_departmentcis', 'Department', 'Departments', 2, 30, 2, TRUE, FALSE),
 (33, 'purchase_request', 'purchase_requests', 'Purchase Request', 'Purchase Requests', 6, NULL, 2, TRUE, FALSE),
 (34, 'purchase_order', 'purchase_orders', 'Purchase Order', 'Purchase Orders', 6, NULL, 2, TRUE, FALSE);
INSERT INTO "ComponentType" ("COMPONENTTYPEID", "COMPONENTTYPENAME", "INACTIVE", "IS_CHILD_ALLOWED", "RESOURCETYPEID", "RESOURCECATEGORYID", "HIERARCHY_LEVEL", "ISDEFAULT") VALUES
 (2, 'Asset', FALSE, TRUE, 1, 1, 1, TRUE),
 (3, 'Computer', FALSE, TRUE, 1, 1, 2, TRUE),
 (4, 'Server', FALSE, TRUE, 1, 1, 3, TRUE),
 (5, 'Mobile Device', FALSE, TRUE, 1, 1, 2, TRUE),
 (6, 'Printer', FALSE, TRUE, 1, 1, 2, TRUE),
 (7, 'Router', FALSE, TRUE, 1, 1, 2, TRUE),
 (8, 'Switch', FALSE, TRUE, 1, 1, 2, TRUE),
 (9, 'Access Point', FALSE, TRUE, 1, 1, 2, TRUE),
 (10, 'Firewall', FALSE, TRUE, 1, 1, 2, TRUE),
 (11, 'IPS', FALSE, TRUE, 1, 1, 2, TRUE),
 (12, 'NTP', FALSE, TRUE, 1, 1, 2, TRUE),
 (13, 'Rack', FALSE, TRUE, 1, 1, 2, TRUE),
 (14, 'Storage Device', FALSE, TRUE, 1, 1, 2, TRUE),
 (15, 'UPS', FALSE, TRUE, 1, 1, 2, TRUE),
 (16, 'Video Encoder', FALSE, TRUE, 1, 1, 2, TRUE),
 (17, 'Room Sensor', FALSE, TRUE, 1, 1, 2, TRUE),
 (18, 'IP Phone', FALSE, TRUE, 1, 1, 2, TRUE),
 (19, 'Cisco IP Phone', FALSE, TRUE, 1, 1, 3, TRUE),
 (20, 'Consumable', FALSE, TRUE, 4, 1, 1, TRUE),
 (21, 'Software', FALSE, TRUE, 3, 1, 1, TRUE);
-- The report type of a new asset module's matrix reports (AssetModuleHierarchicalListener)
INSERT INTO "ReportType" ("TYPE_ID", "TYPE_NAME") VALUES (1, 'Matrix Reports');
-- Products of a type are offered to its child types; those under Computer also to their parent and sibling types
UPDATE "ComponentType" SET "CHILD_PRODUCT_VISIBILITY" = TRUE, "PARENT_PRODUCT_VISIBILITY" = "COMPONENTTYPEID" IN (1, 4), "SIBLING_PRODUCT_VISIBILITY" = "COMPONENTTYPEID" IN (1, 4);
-- The default layout of each of these asset modules and CI types: one, named after the module
INSERT INTO "ModuleLayout" ("ENTITY_ID", "IS_DEFAULT", "LAYOUT") SELECT "ENTITY_ID", TRUE, '{"name": "' || "DISPLAY_NAME" || '", "sections": []}' FROM "EntityDefinition" WHERE "ENTITY_ID" <= 32;
ALTER TABLE "EntityDefinition" ALTER COLUMN "ENTITY_ID" RESTART WITH 1000;
-- A relationship between modules is a module of its own: its key (ModuleRelationship) is an EntityDefinition id, kept apart from the seeded ones
ALTER TABLE "ModuleRelationship" ALTER COLUMN "ENTITY_ID" RESTART WITH 5000;
INSERT INTO "Solution" ("SOLUTIONID", "TITLE", "COMMENT_COUNT") VALUES (1, 'Restart the print spooler', 0);
INSERT INTO "FlowBuilder" ("FLOWID", "NAME", "ISDEFAULT") VALUES (1, 'Asset flow', FALSE);
ALTER TABLE "FlowBuilder" ALTER COLUMN "FLOWID" RESTART WITH 100;
INSERT INTO "FlowStatement" ("STATEMENTID", "NAME", "TYPE", "FLOWID") VALUES (1, 'Start', 'start', 1);
INSERT INTO "FlowStatement" ("STATEMENTID", "NAME", "TYPE", "FLOWID") VALUES (2, 'In Store', 'state', 1);
ALTER TABLE "FlowStatement" ALTER COLUMN "STATEMENTID" RESTART WITH 100;
ALTER TABLE "Solution" ALTER COLUMN "SOLUTIONID" RESTART WITH 100;
INSERT INTO "Loan" ("LOANID", "USERID", "SITEID", "STARTTIME", "ENDTIME", "EXTENDEDTO", "STATUS", "CREATEDBY") VALUES (1, 1, 1, 1893456000000, 1893715200000, 1893715200000, 'On Loan', 1);
ALTER TABLE "Loan" ALTER COLUMN "LOANID" RESTART WITH 100;
-- The asset sub-form modules (EntityDefinition), each a module of the asset category with the registry's names; the network adapter's
-- default layout (ModuleLayout) is the section that AssetModuleValidator puts in the layout of a new IT asset module.
INSERT INTO "EntityDefinition" ("ENTITY_ID", "API_NAME", "API_PLURAL_NAME", "DISPLAY_NAME", "DISPLAY_PLURAL_NAME", "CATEGORY_ID", "PARENT_ID", "STATUS_ID", "IS_ACTIVE", "IS_CUSTOM") VALUES
 (40, 'asset_sub_cost', 'costs', 'Asset Cost', 'Asset Costs', 1, NULL, 2, TRUE, FALSE),
 (41, 'asset_sub_memory_module', 'memory_modules', 'Memory Module', 'Memory Modules', 1, NULL, 2, TRUE, FALSE),
 (42, 'asset_sub_user_account', 'user_accounts', 'User Account', 'User Accounts', 1, NULL, 2, TRUE, FALSE),
 (43, 'asset_sub_processor', 'processors', 'Processor', 'Processors', 1, NULL, 2, TRUE, FALSE),
 (44, 'asset_sub_logical_drive', 'logical_drives', 'Logical Drive', 'Logical Drives', 1, NULL, 2, TRUE, FALSE),
 (45, 'asset_sub_network_adapter', 'network_adapters', 'Network Adapter', 'Network Adapters', 1, NULL, 2, TRUE, FALSE),
 (46, 'asset_sub_input_unit', 'input_units', 'Input Unit', 'Input Units', 1, NULL, 2, TRUE, FALSE),
 (47, 'asset_sub_sensor', 'sensors', 'Sensor', 'Sensors', 1, NULL, 2, TRUE, FALSE),
 (48, 'asset_sub_device_interface', 'interfaces', 'Interface', 'Interfaces', 1, NULL, 2, TRUE, FALSE),
 (49, 'asset_sub_camera', 'cameras', 'Camera', 'Cameras', 1, NULL, 2, TRUE, FALSE),
 (50, 'asset_sub_netapp_volume', 'netapp_volumes', 'NetApp Volume', 'NetApp Volumes', 1, NULL, 2, TRUE, FALSE),
 (51, 'asset_sub_switch_port', 'switch_ports', 'Switch Port', 'Switch Ports', 1, NULL, 2, TRUE, FALSE),
 (52, 'asset_sub_service_pack', 'service_packs', 'Service Pack', 'Service Packs', 1, NULL, 2, TRUE, FALSE);
-- The acknowledgements' modules (AcknowledgementStatusHandler picks the statuses they take by the module's plural name)
INSERT INTO "EntityDefinition" ("ENTITY_ID", "API_NAME", "API_PLURAL_NAME", "DISPLAY_NAME", "DISPLAY_PLURAL_NAME", "CATEGORY_ID", "PARENT_ID", "STATUS_ID", "IS_ACTIVE", "IS_CUSTOM") VALUES
 (53, 'acknowledgement', 'acknowledgements', 'Acknowledgement', 'Acknowledgements', 1, NULL, 2, TRUE, FALSE),
 (54, 'asset_acknowledgement', 'asset_acknowledgements', 'Asset Acknowledgement', 'Asset Acknowledgements', 1, NULL, 2, TRUE, FALSE);
INSERT INTO "ModuleLayout" ("ENTITY_ID", "IS_DEFAULT", "LAYOUT") VALUES (45, TRUE, '{"sections": [{"name": "Network Adapter", "editable": true, "is_common": false, "form_type": "none", "column_count": 2, "collapsed_state": "expanded", "is_subform": true, "sub_form": {"name": "asset_sub_network_adapter"}, "position": {"col": 1, "row": 1}, "fields": [{"name": "ip_address", "position": {"col": 1, "row": 1}}, {"name": "mac_address", "position": {"col": 2, "row": 1}}]}]}');
-- An implementation plan in progress (its answers are a sub-entity)
INSERT INTO "ImplementationPlan" ("ID", "NAME", "MODULES", "STATUS", "LAST_SLIDE") VALUES (1, 'Getting started', '["asset_asset"]', 'ongoing', 0);
ALTER TABLE "ImplementationPlan" ALTER COLUMN "ID" RESTART WITH 100;
-- Attachment settings (AttachmentSettingsHandler reads and updates these rows)
INSERT INTO "AttachmentConfig" ("PARAMETER", "PARAMVALUE") VALUES ('BlackList_Or_WhiteList', ''), ('FileExtensions', ''), ('Strict_Or_Lenient', 'STRICT'), ('previewEnabledExtensions', '');
-- The attachment types the server knows (a block or allow list names some of them)
INSERT INTO "AttachmentExtensions" ("EXTENSION", "MIME_TYPE") VALUES ('bat', 'application/x-bat'), ('csv', 'text/csv'), ('doc', 'application/msword'),
 ('docx', 'application/vnd.openxmlformats-officedocument.wordprocessingml.document'), ('exe', 'application/x-msdownload'), ('gif', 'image/gif'),
 ('html', 'text/html'), ('jpeg', 'image/jpeg'), ('jpg', 'image/jpeg'), ('js', 'text/javascript'), ('msi', 'application/x-msi'), ('pdf', 'application/pdf'),
 ('png', 'image/png'), ('ppt', 'application/vnd.ms-powerpoint'), ('pptx', 'application/vnd.openxmlformats-officedocument.presentationml.presentation'),
 ('sh', 'application/x-sh'), ('txt', 'text/plain'), ('xls', 'application/vnd.ms-excel'), ('xlsx', 'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet'),
 ('zip', 'application/zip');
INSERT INTO "GlobalConfig" ("CATEGORY", "PARAMETER", "PARAMVALUE") VALUES ('FileAttachment', 'Attachment_Path', '');
-- Two configuration items (CIs of the department CI type) that relationships can join
INSERT INTO "CI" ("CIID", "CINAME", "ENTITY_ID", "DESCRIPTION") VALUES (1, 'mail-server', 32, 'Mail server'), (2, 'mail-database', 32, 'Database of the mail server');
ALTER TABLE "CI" ALTER COLUMN "CIID" RESTART WITH 100;
-- A device type of an integration (its fields in META_INFO), which integration sync rules take as their source
INSERT INTO "IntegrationDeviceType" ("TYPE_ID", "NAME", "SYNC_TO", "META_INFO") VALUES (1, 'Switch', 'asset', '{"fields": {"device_name": {"display_name": "Device Name", "display_type": "string", "type": "string"}}}');
INSERT INTO "IntegrationDeviceTypeField" ("TYPE_ID", "NAME", "DISPLAY_NAME") VALUES (1, 'device_name', 'Device Name');
ALTER TABLE "IntegrationDeviceType" ALTER COLUMN "TYPE_ID" RESTART WITH 100;
-- A rule of the consumables module (its actions are a sub-entity)
INSERT INTO "WFRule" ("RULEID", "NAME", "MODULEID", "IS_ENABLED") VALUES (1, 'Stock check', 20, TRUE);
ALTER TABLE "WFRule" ALTER COLUMN "RULEID" RESTART WITH 100;
-- The delimiter around a record's id in the subjects of its mails (DelimiterUtil: the base one, for modules without their own)
INSERT INTO "ModuleDelimiter" ("MODULE", "DELIMITER") VALUES ('BaseDelimiter', '##');
-- A published custom web-tab module of the administrator, open to all users (its records in CmVisitor), with trash and inactive-record cleanup on,
-- and the notifications that every web-tab module has as a sub-entity
INSERT INTO "EntityDefinition" ("ENTITY_ID", "API_NAME", "API_PLURAL_NAME", "DISPLAY_NAME", "DISPLAY_PLURAL_NAME", "CATEGORY_ID", "PARENT_ID", "STATUS_ID", "IS_ACTIVE", "IS_CUSTOM", "ENTITY_TYPE", "CREATED_BY", "PRIMARY_FIELD", "PERMISSION_ID", "ALLOWED_USERS", "FEATURES") VALUES
 (60, 'cm_visitor', 'cm_visitors', 'Visitor', 'Visitors', 5, NULL, 2, TRUE, TRUE, 'WEB_TAB', 1, 'name', 1, 'All', '{"trash": {"trashed_record_expiry_in_days": "30"}, "inactive": {}}'),
 (61, 'custom_module_notification', 'notifications', 'Notification', 'Notifications', 5, NULL, 2, TRUE, FALSE, 'SUB_ENTITY', NULL, NULL, NULL, NULL, NULL);
-- A custom widget (its apps and their locations are added to it), uploaded as a file, with the app of its manifest on a page
-- (its files, shipped with the code, are put in the data folder at the start)
INSERT INTO "FileInfo" ("FILEID", "NAME", "MODULE", "EXPIRYTIME", "CREATEDBY") VALUES (1, 'Weather.zip', 'custom_widget', -1, 1);
ALTER TABLE "FileInfo" ALTER COLUMN "FILEID" RESTART WITH 100;
INSERT INTO "CustomWidgetDefinition" ("ID", "NAME", "UNIQUE_KEY", "IS_ACTIVE", "FILEID") VALUES (1, 'Weather', 'a3f9c2e1b4d84f6a9e0c7b5d2a1f3e8c', TRUE, 1);
ALTER TABLE "CustomWidgetDefinition" ALTER COLUMN "ID" RESTART WITH 100;
INSERT INTO "CWCustomApp" ("ID", "ENTITYID", "NAME", "URL", "IS_ENABLED") VALUES (1, 1, 'Forecast', 'index.html', TRUE);
ALTER TABLE "CWCustomApp" ALTER COLUMN "ID" RESTART WITH 100;
INSERT INTO "CW_LOCATION" ("LOCATION_ID", "ENTITYID", "LOCATION", "IS_ENABLED", "IS_ALL_ROLES", "SHOW_TO_REQUESTER") VALUES (1, 1, 'request.rightpanel', TRUE, TRUE, FALSE);
ALTER TABLE "CW_LOCATION" ALTER COLUMN "LOCATION_ID" RESTART WITH 100;
-- The seeded asset is owned by the administrator (its ownership history: current, no end time).
INSERT INTO "ResourceOwnerHistory" ("RESOURCEID", "USERID", "STARTTIME") VALUES (1, 1, 1767225600000);
-- A licence type of the seeded manufacturer, the seeded licence of that type.
INSERT INTO "SoftwareLicenseTypes" ("LICENSETYPEID", "DISPLAYNAME", "MANUFACTURERID") VALUES (1, 'Individual', 1);
UPDATE "SoftwareLicenses" SET "LICENSETYPEID" = 1 WHERE "RESOURCEID" = 1;
ALTER TABLE "SoftwareLicenseTypes" ALTER COLUMN "LICENSETYPEID" RESTART WITH 100;
-- Operations that workflow actions can run: one of the consumables module, one only run by another operation
INSERT INTO "SDPActionOperation" ("ID", "NAME", "ENTITY", "DISPLAY_NAME", "MODULEID", "IS_SUBENTITY", "IS_DEPENDENT") VALUES
 (1, 'update_consumable_consumable', 'consumable_consumable', 'Update consumable', 20, FALSE, FALSE),
 (2, 'close_consumable_consumable', 'consumable_consumable', 'Close consumable', 20, FALSE, TRUE);
ALTER TABLE "SDPActionOperation" ALTER COLUMN "ID" RESTART WITH 100;
-- A failed scan of a workstation not yet in the inventory.
INSERT INTO "ScanJobs" ("RESOURCENAME", "STATUSID", "REMARKS") VALUES ('WS-900', 3, 'Unreachable');
-- The default helpdesk holds no licence of its own.
INSERT INTO "HelpDeskAdditionalInfo" ("HELPDESKID", "LICENSE_COMPONENT_NAME") VALUES (1, 'NO_LICENSE_ALLOCATED_1');
-- The statuses of an additional field (UDFStatus): a new field is a draft until it has options or is published.
INSERT INTO "UDFStatus" ("ID", "INTERNAL_NAME") VALUES (1, 'draft'), (2, 'published');
ALTER TABLE "UDFStatus" ALTER COLUMN "ID" RESTART WITH 100;
-- A pick list field of the CMDB (ColumnAliases) still without options.
INSERT INTO "ColumnAliases" ("COLUMNALIASESID", "API_NAME", "ALIASNAME", "FIELD_TYPE", "CATEGORY_ID", "STATUS", "IS_UDF") VALUES (1, 'cmdb_rack', 'Rack', 'Pick List', 2, '1', TRUE);
ALTER TABLE "ColumnAliases" ALTER COLUMN "COLUMNALIASESID" RESTART WITH 100;
-- The search modules of assets and CIs, whose settings their additional fields join (AssetApiUtil.updateLuceneConf); the
-- asset index holds the asset's name (its column of Resources), so asset_computers finds a computer by it
INSERT INTO "LuceneModule" ("MODULE_ID", "NAME", "TABLE_NAME", "KEY_COLUMN", "CONFIG") VALUES
 (1, 'asset_asset', 'Resources', 'RESOURCEID', '{"IndexColumn":[{"columnname":"RESOURCENAME","tablealias":"Resources"}]}'), (2, 'cmdb', 'CI', 'CIID', NULL);
-- The approval statuses (MultiLevelApprovalUtil), and a purchase request with one pending approval level (approvals of /api/v3)
INSERT INTO "ApprovalStatusDefinition" ("STATUSID", "STATUSNAME") VALUES (1, 'To be sent'), (2, 'Pending Approval'), (3, 'Approved'), (4, 'Denied'), (5, 'Pending Clarification');
-- The rules of a level (ApprovalRule RULE_TYPE is the level's rule value): purchase levels are approved when every approver ("and") or any approver ("or") approves
INSERT INTO "ApprovalRule" ("ID", "NAME", "RULE_TYPE") VALUES (1, 'Every approver', 'and'), (2, 'Any approver', 'or');
ALTER TABLE "ApprovalRule" ALTER COLUMN "ID" RESTART WITH 100;
INSERT INTO "PurchaseRequest" ("REQUESTID", "TITLE", "OWNERID", "STATUSID") VALUES (1, 'Monitors', 1, 1);
ALTER TABLE "PurchaseRequest" ALTER COLUMN "REQUESTID" RESTART WITH 100;
INSERT INTO "ApprovalLevel" ("id", "level", "name", "status_id", "RULEID") VALUES (1, 1, 'Finance', 2, 1);
ALTER TABLE "ApprovalLevel" ALTER COLUMN "id" RESTART WITH 100;
INSERT INTO "PR_ApprovalLevel" ("ID", "EntityID", "LevelID") VALUES (1, 1, 1);
ALTER TABLE "PR_ApprovalLevel" ALTER COLUMN "ID" RESTART WITH 100;
INSERT INTO "OperationalHoursDef" ("OPERATIONALHOURSDEFID", "NAME", "ISBASE", "ISDELETED", "ISSPECIAL", "ISRECURRING") VALUES (1, 'Default Operational Hours', TRUE, FALSE, FALSE, FALSE);
ALTER TABLE "OperationalHoursDef" ALTER COLUMN "OPERATIONALHOURSDEFID" RESTART WITH 100;
INSERT INTO "HoursOfOperation" ("HOURSOFOPERATIONID", "ISSTANDARD", "OPERATIONALHOURSDEFID", "STARTTIME", "ENDTIME") VALUES (1, TRUE, 1, '09:00', '17:00');
ALTER TABLE "HoursOfOperation" ALTER COLUMN "HOURSOFOPERATIONID" RESTART WITH 100;
INSERT INTO "DaysOfOperation" ("DAYSOFOPERATIONID", "OPERATIONALHOURSDEFID", "WEEKDAY", "ISWORKING", "HOURSOFOPERATIONID") VALUES (1, 1, 'MONDAY', TRUE, 1), (2, 1, 'TUESDAY', TRUE, 1), (3, 1, 'WEDNESDAY', TRUE, 1), (4, 1, 'THURSDAY', TRUE, 1), (5, 1, 'FRIDAY', TRUE, 1), (6, 1, 'SATURDAY', FALSE, NULL), (7, 1, 'SUNDAY', FALSE, NULL);
ALTER TABLE "DaysOfOperation" ALTER COLUMN "DAYSOFOPERATIONID" RESTART WITH 100;
-- An approval of the administrator on a level of its own (of a second purchase request), for the list of all approvals
INSERT INTO "PurchaseRequest" ("REQUESTID", "TITLE", "OWNERID", "STATUSID") VALUES (2, 'Keyboards', 1, 2);
INSERT INTO "ApprovalLevel" ("id", "level", "name", "status_id", "RULEID") VALUES (2, 1, 'Review', 2, 1);
INSERT INTO "PR_ApprovalLevel" ("ID", "EntityID", "LevelID") VALUES (2, 2, 2);
INSERT INTO "ApprovalDetails" ("APPROVALID", "APPROVERID", "ISDELETED", "STATUSID", "approval_level_id", "MODULE", "ENTITYID") VALUES (1, 1, FALSE, 2, 2, 'purchase_request', 2);
ALTER TABLE "ApprovalDetails" ALTER COLUMN "APPROVALID" RESTART WITH 100;
-- The portal statuses and the type of a service desk portal that the portal listener names
INSERT INTO "PortalStatus" ("ID", "NAME") VALUES (2, 'New'), (3, 'Pre-Production'), (4, 'Production'), (5, 'License expired'), (6, 'Retired');
INSERT INTO "PortalType" ("ID", "NAME") VALUES (2, 'ESM');
