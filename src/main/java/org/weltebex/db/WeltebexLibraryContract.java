/*
 * Supplies the table and column names that code uses to read and write the five library tables
 * built by WeltebexDatabaseOpener.createLibraryTables. Each nested class maps one table.
 * Implementing BaseColumns gives each class _ID, which names the "_id" INTEGER PRIMARY KEY that
 * every library table declares, and _COUNT. The classes are abstract and hold only constants, so
 * callers use them statically and never instantiate them.
 */
package org.weltebex.db;

import android.provider.BaseColumns;

/**
 * Table and column names for the library tables. These strings repeat those in the CREATE
 * statements of WeltebexDatabaseOpener, so a rename must change both places.
 */
public class WeltebexLibraryContract {
	/**
	 * Maps library_product. Every constant names a column in CREATE_LIBRARY_PRODUCT, including
	 * VERSION_COMPATIBILITY, which databases older than version 6 gain through onUpgrade.
	 */
	public static abstract class LibraryProduct implements BaseColumns {
	    public static final String PRODUCT_ID = "productid";
	    public static final String PRODUCT_CODE = "product_code";
	    public static final String PRODUCT_TYPE = "product_type";
	    public static final String PRODUCT_TITLE = "product_title";
	    public static final String DESCRIPTION = "description"; 
	    public static final String PRIORITY_ORDER = "priority_order";
	    public static final String LOGO_ICON = "logo_icon";
	    public static final String COURSE_COLOR = "course_color";
	    public static final String PRODUCT_IMAGE = "product_image";
		public static final String BANNER = "banner";
		public static final String PROVIDER_NAME = "provider_name";
		public static final String EXTERNAL_ID = "external_id";
		public static final String NUMBER_OF_REVIEWS = "number_of_reviews";	
		public static final String VERSION = "version";
		public static final String OVERVIEW_HTML = "overview_html";
		public static final String RATING = "rating";
		public static final String ONE_STAR_REVIEWS = "one_star_reviews";
		public static final String TWO_STAR_REVIEWS = "two_star_reviews";
		public static final String THREE_STAR_REVIEWS = "three_star_reviews";
		public static final String FOUR_STAR_REVIEWS = "four_star_reviews";
		public static final String FIVE_STAR_REVIEWS = "five_star_reviews";
		public static final String SKU_ID = "sku_id";
		public static final String PRICE = "price";
		public static final String PRICE_CURRENCY = "price_currency";
		public static final String ENROLLMENT_ID = "enrollment_id";
		public static final String TABLE_NAME = "library_product";
		public static final String PREVIEW_IMAGES = "preview_images";
		public static final String VERSION_COMPATIBILITY = "version_compatibility";
	}
	/**
	 * Maps library_enrollment. PRODUCT_ID and SKU_ID are the same strings used by other library
	 * tables, so a raw SQL join must qualify them with the table name.
	 */
	public static abstract class LibraryEnrollment implements BaseColumns {
		public static final String PRODUCT_ID = "product_id";
	    public static final String SKU_ID = "sku_id";
	    public static final String PAY_METHOD = "pay_method";
	    public static final String TRANSACTION_REFERENCE = "transaction_reference"; 
	    public static final String STATUS = "status";
	    public static final String REQUESTED_ON = "requested_on";
	    public static final String ACTIVATED_ON = "activated_on";
	    public static final String TABLE_NAME = "library_enrollment";

	}
	/**
	 * REQUIRES_RESPONSE_SUBMISSION maps to the submit_response column and ORDER maps to
	 * sort_order, so raw SQL must use the constant's value and not the SQL keyword ORDER.
	 */
	public static abstract class LibraryMilestone implements BaseColumns {
		public static final String PRODUCT_ID = "product_id"; 
	    public static final String ENROLLMENT_ID = "enrollment_id";
	    public static final String PARENT_MILESTONE_ID = "parent_milestone_id";
	    public static final String NAME = "name"; 
	    public static final String PRESENT_AS = "present_as"; 
	    public static final String TOTAL_TASKS = "total_tasks";
	    public static final String EXTERNAL_ID = "external_id";
	    public static final String THUMBNAIL = "thumbnail";
	    public static final String STATUS = "status";
	    public static final String REQUIRES_RESPONSE_SUBMISSION = "submit_response";
	    public static final String ORDER = "sort_order";
	    public static final String TABLE_NAME = "library_milestone";
	}
	/**
	 * Maps the table named library_section. PRODUCT_ID names the course_id column, so code that
	 * filters items by product filters on course_id.
	 */
	public static abstract class LibraryItem implements BaseColumns {
		public static final String ITEM_ID = "item_id";
		public static final String ITEM_TYPE = "item_type";
	    public static final String ITEM_CONTENT_TYPE = "item_content_type";
	    public static final String PRODUCT_ID = "course_id";
	    public static final String ITEM_NAME = "item_name"; 
	    public static final String EXTERNAL_ID = "external_id"; 
	    public static final String PROPERTIES = "properties";
	    public static final String IS_TOP_LEVEL = "is_top_level";
	    public static final String PARENT_TYPE = "parent_type";
		public static final String PARENT_ID = "parent_id";
		public static final String NEXT_SIBLING_ID = "next_sibling_id";
		public static final String PREVIOUS_SIBLING_ID = "previous_sibling_id";
	    public static final String ITEM_JSON = "item_json";
	    public static final String STATUS = "status";
	    public static final String RESPONSE_JSON = "response_json";
	    public static final String IS_RESPONSE_SUBMITTED = "is_response_submitted";
	    public static final String TABLE_NAME = "library_section";
	}
	/**
	 * Maps library_pack. MILESTONE_ID links a pack to a library_milestone row by name only,
	 * because the CREATE statement declares no foreign key.
	 */
	public static abstract class LibraryContentPack implements BaseColumns {
		public static final String MILESTONE_ID = "milestone_id";
		public static final String NAME = "name";
	    public static final String PATH_TO_PACK = "path_to_pack";
	    public static final String SIZE = "size";
	    public static final String TABLE_NAME = "library_pack";
	}
}
