/*
 * Holds the fixed names for purchase-order handling: role names, status labels, entity and field
 * keys, operation names, notification types, history markers and a few numeric limits. Every
 * member is a public static final constant, so nothing here holds changing state or needs calls in
 * any order. Several values are shared between groups or built from a prefix plus another key.
 * Comparing with them must therefore go by exact, case-sensitive string equality.
 */
package com.calvodex.sdpod.v3api.utils;

public class PurchaseOrderConstants {
    public static final String ENTITY_PURCHASE_ORDER = "purchase_order";
    /**
     * A rate of 1 leaves an amount unchanged when converting, e.g. 250 × 1 = 250. It is a boxed
     * Double, so it can be null-checked like other stored rates but must be compared with equals
     * rather than ==.
     */
    public static final Double DEFAULT_EXCHANGE_RATE = 1D;
    /**
     * Together with FIRST_APPROVAL_STAGE this gives stages numbered 1 to 5, five in all. The range
     * is 1-based, so a stage of 0 lies outside it.
     */
    public static final int MAX_APPROVAL_STAGES = 5;
    public static final int FIRST_APPROVAL_STAGE = 1;
    /**
     * Names an upper bound of 200 items; this class only defines the number and does not enforce
     * it.
     */
    public static final int MAX_ITEMS = 200;
    /**
     * The path carries both a leading and a trailing slash, so an id can be appended directly,
     * e.g. "/purchase_orders/" + 42 gives "/purchase_orders/42".
     */
    public static final String URL_PURCHASE_ORDER = "/purchase_orders/";
    // Roles
    public static final String CREATEPURCHASEORDER = "CreatePurchaseOrder";
    public static final String VIEWPURCHASEORDER = "ViewPurchaseOrder";
    public static final String MODIFYPURCHASEORDER = "ModifyPurchaseOrder";
    public static final String DELETEPURCHASEORDER = "DeletePurchaseOrder";
    public static final String CANCELPURCHASEORDER = "CancelPurchaseOrder";
    public static final String VIEWINVENTORYWS = "ViewInventoryWS";
    public static final String CREATEPR = "CreatePR";
    public static final String VIEWPR = "ViewPR";
    public static final String MODIFYPR = "ModifyPR";

    // Statuses
    public final static String STATUS_OPEN = "Open";
    /**
     * Status values are display-style labels with capitals and spaces, e.g. "Partially Received"
     * and "Pending Approval". They are not snake_case keys, so they differ from the OPERATION_
     * values of similar meaning.
     */
    public final static String STATUS_CANCELED = "Canceled";
    public final static String STATUS_CLOSED = "Closed";
    public final static String STATUS_APPROVED = "Approved";
    public final static String STATUS_ORDERED = "Ordered";
    public final static String STATUS_REJECTED = "Rejected";
    public final static String STATUS_PARTIALLY_RECEIVED = "Partially Received";
    public final static String STATUS_PENDING_APPROVAL = "Pending Approval";
    public final static String STATUS_ITEMS_RECEIVED = "Items Received";
    public final static String STATUS_PAYMENT_DONE = "Payment Done";
    public final static String STATUS_INVOICE_RECEIVED = "Invoice Received";
    public final static String STATUS_TO_BE_SENT = "To Be Sent";

    // Entities
    public static final String ENTITY_PO_ITEM = "po_item";
    public static final String ENTITY_PURCHASE_REQUEST = "purchase_request";
    public static final String ENTITY_PURCHASE_STATUS = "purchase_status";
    public static final String ENTITY_APPROVAL_LEVEL = "approval_level";
    public static final String ENTITY_APPROVAL = "approval";
    public static final String ENTITY_CURRENCY = "currency";
    public static final String ENTITY_PURCHASE_DEFAULT_VALUE = "purchase_default_value";
    public static final String ENTITY_WORKSTATION = "workstation";
    public static final String ENTITY_PO_INVOICE = "po_invoice";
    public static final String ENTITY_PO_PAYMENT = "po_payment";
    public static final String ENTITY_PRODUCT = "product";
    public static final String ENTITY_ATTACHMENT = "po_attachment";
    public static final String ENTITY_GL_CODE = "gl_code";
    public static final String ENTITY_PRODUCT_VENDOR_ASSOCIATION = "product_vendor_association";
    public static final String ENTITY_VENDOR_SERVICE_ASSOCIATION = "vendor_service_association";
    public static final String ENTITY_ASSET = "asset";
    public static final String ENTITY_ASSET_ASSET = "asset_asset";
    public static final String ENTITY_SOFTWARELICENSE = "software_license";

    // Fields
    public static final String FIELD_ID = "id";
    public static final String FIELD_CUSTOM_PO_ID = "custom_po_id";
    public static final String FIELD_CUSTOM_ID = "custom_id";
    public static final String FIELD_NAME = "name";
    /**
     * The constant is named PURCHASE_CATEGORY, but the key it holds is only "category".
     */
    public static final String FIELD_PURCHASE_CATEGORY = "category";
    public static final String FIELD_REQUESTED_BY = "requested_by";
    public static final String FIELD_STATUS = "status";
    // Purchase order Category
    public static final String CATEGORY_ASSET = "Assets";
    public static final String CATEGORY_SERVICE = "Services";
    public static final String CATEGORY_OTHERS = "Others";

    public static final String FIELD_VENDOR = "vendor";
    public static final String FIELD_SHIP_ADDRESS = "shipping_address";
    public static final String FIELD_BILL_ADDRESS = "billing_address";
    public static final String FIELD_CREATED_DATE = "created_date";
    public static final String FIELD_REQUIRED_DATE = "required_date";
    public static final String FIELD_RECEIVED_DATE = "received_date";
    public static final String FIELD_ORDERED_DATE = "ordered_date";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_EXCHANGE_RATE = "exchange_rate";
    public static final String FIELD_SUB_TOTAL = "sub_total";
    /**
     * Discount, sales tax and additional tax each have an amount key and a matching "_rate" key,
     * e.g. "discount" and "discount_rate", so the two have to be read as a pair.
     */
    public static final String FIELD_DISCOUNT = "discount";
    public static final String FIELD_DISCOUNT_RATE = "discount_rate";
    public static final String FIELD_NET_TOTAL = "net_total";
    public static final String FIELD_SHIPPING_PRICE = "shipping_price";
    public static final String FIELD_SALES_TAX = "sales_tax";
    public static final String FIELD_IS_SHIPPING_INCLUDE = "is_shipping_include";
    public static final String FIELD_IS_OVERDUE_NOTIFIED = "is_overdue_notified";
    public static final String FIELD_SALES_TAX_RATE = "sales_tax_rate";
    public static final String FIELD_ADDITIONAL_TAX = "additional_tax";
    public static final String FIELD_ADDITIONAL_TAX_RATE = "additional_tax_rate";
    public static final String FIELD_PRICE_ADJUSTMENT = "price_adjustment";
    public static final String FIELD_TOTAL_PRICE = "total_price";
    public static final String FIELD_SERIAL_NO = "serial_no";
    public static final String FIELD_OWNER = "owner";
    public static final String FIELD_COST_CENTER = "cost_center";
    public static final String FIELD_GL_CODE = "gl_code";
    public static final String FIELD_REMARKS = "remarks";
    public static final String FIELD_TERMS = "terms";
    public static final String FIELD_ATTACHMENTS = "attachments";
    /**
     * The constant is named SIGN_AUTHORITY, but the key it holds is "signing_authority".
     */
    public static final String FIELD_SIGN_AUTHORITY = "signing_authority";
    public static final String FIELD_APPROVAL_LEVELS = "approval_levels";
    public static final String FIELD_AUTO_APPROVAL_NOTIFY = "auto_approval_notify";
    public static final String FIELD_ALL_SHOULD_APPROVE = "all_should_approve";
    public static final String FIELD_UDF_FIELDS = "udf_fields";
    /**
     * FIELD_PO_APPROVAL holds "po_approval", which differs from ENTITY_APPROVAL's "approval" and
     * OPERATION_APPROVAL's "approval".
     */
    public static final String FIELD_PO_APPROVAL="po_approval";
    public static final String FIELD_ITEM_NAME="item_name";
    public static final String FIELD_PRODUCT_PRICE = "product_price";
    public static final String FIELD_SERVICE_PRICE = "service_price";

    // Field names to map UI json and internal field
    public static final String FIELD_PURCHASE_ORDER = "purchase_order";
    public static final String FIELD_ITEMS = "items";
    public static final String FIELD_INVOICES = "invoices";
    public static final String FIELD_PAYMENTS = "payments";
    public static final String FIELD_REQUESTS = "requests";

    /**
     * The four UDF cost keys are numbered 1 to 4. Each has a vendor-prefixed twin further down
     * built from UDF_KEY_PFX.
     */
    public static final String FIELD_UDF_COST1 = "udf_cost1";
    public static final String FIELD_UDF_COST2 = "udf_cost2";
    public static final String FIELD_UDF_COST3 = "udf_cost3";
    public static final String FIELD_UDF_COST4 = "udf_cost4";
    public static final String FIELD_RECEIVED_ITEM_INFO = "received_item_info";
    public static final String FIELD_INVOICE_ID = "invoice_id";
    /**
     * The constant is named NOTF_TECH, but the key it holds is "notify_technicians".
     */
    public static final String FIELD_NOTF_TECH = "notify_technicians";
    public static final String FIELD_AMOUNT_PAID = "amount_paid";
    public static final String FIELD_ATTACHMENT_NAME = "attachment_name";
    /**
     * The approver email key is just "email", with no approver prefix in its value.
     */
    public static final String FIELD_APPROVER_EMAIL="email";
    public static final String FIELD_COMMENTS="comments";
    public static final String FIELD_HISTORY_COMMENTS="history_comments";
    public static final String FIELD_IS_IN_BASE_CURRENCY = "is_in_base_currency";
    /**
     * Each base key equals BASE_KEY_PFX followed by the matching FIELD_ key, e.g. "base_" +
     * "sales_tax" gives "base_sales_tax", and "base_" + "total_price" gives "base_total_price".
     */
    public static final String BASE_SALES_TAX = "base_sales_tax";
    public static final String BASE_PRICE_ADJUSTMENT = "base_price_adjustment";
    public static final String BASE_SHIPPING_PRICE = "base_shipping_price";
    public static final String BASE_ADDITIONAL_TAX = "base_additional_tax";
    public static final String BASE_DISCOUNT = "base_discount";
    public static final String BASE_TOTAL_PRICE = "base_total_price";
    /**
     * Each vendor key equals UDF_KEY_PFX followed by the matching UDF cost key, e.g. "vendor_" +
     * "udf_cost1" gives "vendor_udf_cost1".
     */
    public static final String VENDOR_UDF_COST1 = "vendor_udf_cost1";
    public static final String VENDOR_UDF_COST2 = "vendor_udf_cost2";
    public static final String VENDOR_UDF_COST3 = "vendor_udf_cost3";
    public static final String VENDOR_UDF_COST4 = "vendor_udf_cost4";
    public static final String DUMMY_UDF_FIELDS = "dummy_udf_fields";
    /**
     * Both prefixes end in an underscore, so joining them to a key needs no separator of its own.
     */
    public static final String UDF_KEY_PFX = "vendor_";
    public static final String BASE_KEY_PFX = "base_";
    public static final String FIELD_PRODUCT_TYPE = "product_type";
    public static final String FIELD_PRODUCT = "product";
    public static final String FIELD_SERVICE = "service";
    public static final String FIELD_VENDOR_SERVICE = "vendor_service";
    public static final String FIELD_PRICE = "price";
    public static final String FIELD_AMOUNT = "amount";
    /**
     * FIELD_PRODUCT_VENDOR_ASSOC and FIELD_VENDOR_SERVICE_ASSOC hold the same strings as the
     * matching ENTITY_ constants above.
     */
    public static final String FIELD_PRODUCT_VENDOR_ASSOC = "product_vendor_association";
    public static final String FIELD_VENDOR_SERVICE_ASSOC = "vendor_service_association";
    public static final String FIELD_TAX_RATE = "tax_rate";
    /**
     * Ordered, received and total received quantities are three separate keys.
     */
    public static final String FIELD_ORDERED_QUANTITY = "ordered_quantity";
    public static final String FIELD_RECEIVED_QUANTITY = "received_quantity";
    public static final String FIELD_TOTAL_RECEIVED_QUANTITY = "total_received_quantity";
    /**
     * Unlike the constant's name, the key ends in "_po": "can_owner_approve_po".
     */
    public static final String FIELD_CAN_OWNER_APPROVE= "can_owner_approve_po";
    // Operations
    public static final String OPERATION_GET_IN_BASE_CURRENCY = "get_in_base_currency";
    public static final String OPERATION_CLOSE = "close";
    public static final String OPERATION_CANCEL = "cancel";
    public static final String OPERATION_ORDER = "order";
    public static final String OPERATION_RECEIVE_INVOICE = "receive_invoice";
    public static final String OPERATION_PAYMENT_DONE = "payment_done";
    public static final String OPERATION_REJECT = "reject";
    public static final String OPERATION_SEND_NOTIFICATION = "send_notification";
    public static final String OPERATION_SUBMIT_APPROVAL = "submit_approval";
    public static final String OPERATION_APPROVAL = "approval";
    public static final String OPERATION_APPROVE = "approve";
    public static final String OPERATION_RECONCILE = "reconcile";
    /**
     * OPERATION_UPLOADS is plural "uploads", with no po_ prefix.
     */
    public static final String OPERATION_UPLOADS="uploads";
    public static final String OPERATION_ASSOCIATED_ASSETS = "associated_assets";
    public static final String OPERATION_ASSOCIATED_SOFTWARES = "associated_softwares";
    public static final String OPERATION_RECEIVE_ITEMS = "receive_items";
    public static final String OPERATION_EMAIL_VENDOR = "email_vendor";
    public static final String OPERATION_EMAIL_OWNER = "email_owner";
    public static final String OPERATION_GET_ORG_DETAILS = "get_org_details";
    /**
     * "partially_received" is the snake_case form of STATUS_PARTIALLY_RECEIVED, but the two
     * strings are not equal.
     */
    public static final String OPERATION_PARTIALLY_RECEIVED = "partially_received";
    public static final String OPERATION_PRINT_PREVIEW = "print_preview";

    // Notification Type
    public static final String NOTIFY_TYPE = "Notification Type";
    public static final String NOTIFY_OWNER = "owner";
    public static final String NOTIFY_VENDOR = "vendor";
    /**
     * The type values mix styles: "POCanceledNotification" is camel case, the approval ones use
     * underscores, and NOTIFY_TYPE_ORDERED and NOTIFY_TYPE_CLOSED hold the same strings as
     * STATUS_ORDERED and STATUS_CLOSED.
     */
    public static final String NOTIFY_TYPE_CANCELED = "POCanceledNotification";
    public static final String NOTIFY_TYPE_APPROVED = "ApproveAction_Approved_Purchase";
    public static final String NOTIFY_TYPE_REJECTED = "ApproveAction_Denied_Purchase";
    public static final String NOTIFY_TYPE_SUBMIT_APPROVAL = "Approval_Purchase";
    public static final String NOTIFY_TYPE_ORDERED = "Ordered";
    public static final String NOTIFY_TYPE_CLOSED = "Closed";

    // History constants
    public static final String HISTORY_APPROVAL_CONFIG= "Approval_Config";
    /**
     * History column markers are upper case, e.g. "INVOICE". The approval operation markers are
     * lowercase run-together words, e.g. "approvaladd".
     */
    public static final String HISTORY_COLUMN_INVOICE="INVOICE";
    public static final String HISTORY_COLUMN_PAYMENT="PAYMENT";
    public static final String HISTORY_COLUMN_ATTACHMENT="ATTACHMENT";
    public static final String HISTORY_OPERATION_ATTACH="ATTACH";
    public static final String HISTORY_OPERATION_DETACH="DETACH";
    public static final String HISTORY_OPERATION_APPROVAL_ADD = "approvaladd";
    public static final String HISTORY_OPERATION_APPROVAL_DELETE = "approvaldelete";
    public static final String HISTORY_OPERATION_APPROVAL_UPDATE = "approvalupdate";
    public static final String HISTORY_OPERATION_REQ_PO_ASSOC = "request_po_association";
    /**
     * The constant is named APPROVER_EMAIL, but the column value it holds is "APPROVERID".
     * HISTORY_COLUMN_APPROVAL_LEVEL holds the same lowercase string as ENTITY_APPROVAL_LEVEL.
     */
    public static final String HISTORY_COLUMN_APPROVER_EMAIL = "APPROVERID";
    public static final String HISTORY_COLUMN_APPROVAL_LEVEL = "approval_level";
    public static final String HISTORY_COLUMN_APPROVAL_MAIL_SENT = "APPROVAL_MAIL_SENT";
    public static final String HISTORY_COLUMN_REQ_PO_ASSOC = "APPROVAL_MAIL_SENT";

    // Criteria
    public static final String CRITERIA_IS_NOT_EQUAL = "IS_NOT";

    /**
     * IS_VENDOR_CHANGED is camel case, unlike the snake_case keys elsewhere, while PO_ITEM_ADD
     * keeps snake_case.
     */
    public static final String IS_VENDOR_CHANGED = "isVendorChanged";
    public static final String PO_ITEM_ADD = "po_item_add";
}
