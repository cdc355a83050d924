/*
 * Holds the SQL CREATE TABLE statements as string constants for five local tables: library
 * products, enrollments, milestones, sections and packs. Each statement gives its table an _id
 * INTEGER PRIMARY KEY. Related rows point to each other only through plain id columns, with no
 * foreign key constraints declared.
 */
package org.weltebex.db;

public class WeltebexLibraryDatabaseOpener {

    /**
     * These private type fragments are separate from the statement strings below, which spell out
     * their column types in full.
     */
    private static final String COMMA_SEP = ",";
    private static final String TEXT_TYPE = " TEXT ";
    private static final String INT_TYPE = " INT ";
    private static final String REAL_TYPE = " REAL ";

    // product
    public static final String CREATE_LIBRARY_PRODUCT =
            "CREATE TABLE library_product (_id INTEGER PRIMARY KEY,productid TEXT ,product_code TEXT ,product_type TEXT ,product_title TEXT ,description TEXT ,priority_order INT ,logo_icon TEXT ,course_color TEXT ,banner TEXT ,provider_name TEXT ,product_image TEXT ,external_id TEXT ,number_of_reviews INT ,version TEXT ,overview_html TEXT ,rating TEXT ,one_star_reviews INT ,two_star_reviews INT ,three_star_reviews INT ,four_star_reviews INT ,five_star_reviews INT ,price REAL ,price_currency TEXT ,preview_images TEXT ,enrollment_id INT ,version_compatibility TEXT ,sku_id TEXT )";

    /**
     * Each enrollment row refers to a product and a SKU through integer columns. requested_on and
     * activated_on are stored as TEXT.
     */
    public static final String CREATE_LIBRARY_ENROLLMENT =
            "CREATE TABLE library_enrollment (_id INTEGER PRIMARY KEY, product_id INT ,sku_id INT ,pay_method TEXT ,transaction_reference TEXT ,status TEXT ,requested_on TEXT ,activated_on TEXT )";

    /**
     * Milestones form a tree through parent_milestone_id, and sort_order gives their order among
     * siblings.
     */
    public static final String CREATE_LIBRARY_MILESTONE =
            "CREATE TABLE library_milestone (_id INTEGER PRIMARY KEY, product_id INT ,enrollment_id INT ,parent_milestone_id INT ,name TEXT ,present_as TEXT ,total_tasks INT ,external_id TEXT ,thumbnail TEXT ,status TEXT ,submit_response INT ,sort_order INT )";

    /**
     * Despite its name, this constant creates the library_section table. Each row links to its
     * neighbours through next_sibling_id and previous_sibling_id, which are TEXT ids.
     */
    public static final String CREATE_LIBRARY_ITEM =
            "CREATE TABLE library_section (_id INTEGER PRIMARY KEY,item_id TEXT ,item_type TEXT ,item_content_type TEXT ,item_name TEXT ,course_id INT ,external_id TEXT ,properties TEXT ,is_top_level INT ,parent_type TEXT ,parent_id TEXT ,next_sibling_id TEXT ,previous_sibling_id TEXT ,item_json TEXT ,status TEXT ,response_json TEXT ,is_response_submitted INT )";

    /**
     * Each pack row belongs to one milestone through milestone_id and records a file path and its
     * size.
     */
    public static final String CREATE_LIBRARY_PACK =
            "CREATE TABLE library_pack (_id INTEGER PRIMARY KEY,milestone_id INT ,name TEXT ,path_to_pack TEXT ,size INT )";

}
