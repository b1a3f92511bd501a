/*
 * Parses a mail-order catalog JSON into a tree of Product, Asset and Region objects, nested in
 * that order. Products are kept twice: in a list sorted for display and in a map keyed by product
 * code for lookup. Every level uses the opt getters, so missing keys give defaults such as empty
 * strings, 0, or NaN for the price instead of exceptions. Missing arrays give empty lists.
 */
package com.jalbevia.clientplz.fujipub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Catalog {
    
    private static final String PRODUCT_CODE_5X7 = "Print;65030";
    
    public static final String VALUE_MARKETING = "Marketing";
    public static final String VALUE_DISPLAY = "Display";
    
    public static final String VALUE_HORIZONTAL = "Horizontal";
    public static final String VALUE_VERTICAL = "Vertical";
    public static final String VALUE_SQUARE = "Square";
    
    private static final String KEY_GEN_DATETIME = "GenerationDateTime";
    private static final String KEY_PRODUCTS = "Products";
    private static final String KEY_NAME = "Name";
    private static final String KEY_DESCRIPTION = "Description";
    private static final String KEY_UNIT_PRICE = "UnitPrice";
    private static final String KEY_PRODUCT_CODE = "ProductCode";
    private static final String KEY_RECOMMENDED_SIZE_SHORT = "RecommendedSizeShort";
    private static final String KEY_RECOMMENDED_SIZE_LONG = "RecommendedSizeLong";
    private static final String KEY_ASSETS = "Assets";
    private static final String KEY_TYPE = "Type";
    private static final String KEY_URL = "Url";
    private static final String KEY_ORIENTATION = "Orientation";
    private static final String KEY_REGIONS = "Regions";
    private static final String KEY_LEFT = "Left";
    private static final String KEY_TOP = "Top";
    private static final String KEY_WIDTH = "Width";
    private static final String KEY_HEIGHT = "Height";
    private static final String KEY_REGION_ID = "RegionID";
    private static final String KEY_ROTATION = "Rotation";
    
    public String genDateTime;
    public List<Product> products;
    /**
     * Holds one entry per distinct product code; with duplicate codes the later product replaces
     * the earlier one here, while the list keeps both.
     */
    public Map<String, Product> productMap;
    
    public Catalog(JSONObject jsonObject) {
        genDateTime = jsonObject.optString(KEY_GEN_DATETIME);
        
        products = new ArrayList<Product>();
        productMap = new HashMap<String, Product>();
        JSONArray productsArray = jsonObject.optJSONArray(KEY_PRODUCTS);
        if( productsArray!=null ) {
            for( int n=0; n<productsArray.length(); n++ ) {
                Product aProduct = new Product(productsArray.optJSONObject(n));
                products.add(aProduct);
                productMap.put(aProduct.productCode, aProduct);
            }
        }
        
        // sort the products...the 5x7 gets placed at top of list, all others sorted alphabetically
        Collections.sort(products, new Comparator<Product>() {

            @Override
            public int compare(Product product1, Product product2) {
                // Puts the product whose code equals PRODUCT_CODE_5X7 before every other product.
                // The rest are ordered by productCode with String.compareTo, which is
                // case-sensitive and ignores the name. Example: codes "B", PRODUCT_CODE_5X7, "A"
                // sort as PRODUCT_CODE_5X7, "A", "B". Only the list is sorted; the map keeps no
                // order.
                if( product1.productCode.equals(PRODUCT_CODE_5X7) )
                    return product2.productCode.equals(PRODUCT_CODE_5X7) ? 0 : -1;
                if( product2.productCode.equals(PRODUCT_CODE_5X7) )
                    return 1;
                return product1.productCode.compareTo(product2.productCode);
            }
            
        });
    }
    
    /**
     * One catalog item, parsed from one element of the "Products" array, with its price,
     * recommended print dimensions and image assets.
     */
    public static class Product {
        public String name;
        public String description;
        public double unitPrice;
        public String productCode;
        public int recommendedSizeShort;
        public int recommendedSizeLong;
        public List<Asset> assets;
        
        public Product(JSONObject jsonObject) {
            name = jsonObject.optString(KEY_NAME);
            description = jsonObject.optString(KEY_DESCRIPTION);
            // optDouble returns NaN when UnitPrice is missing or not numeric, so code that shows
            // or adds up prices should expect NaN.
            unitPrice = jsonObject.optDouble(KEY_UNIT_PRICE);
            productCode = jsonObject.optString(KEY_PRODUCT_CODE);
            // A missing recommended size becomes 0.
            recommendedSizeShort = jsonObject.optInt(KEY_RECOMMENDED_SIZE_SHORT);
            recommendedSizeLong = jsonObject.optInt(KEY_RECOMMENDED_SIZE_LONG);
            assets = new ArrayList<Asset>();
            JSONArray assetsArray = jsonObject.optJSONArray(KEY_ASSETS);
            if( assetsArray!=null ) {
                for( int n=0; n<assetsArray.length(); n++ ) {
                    Asset anAsset = new Asset(assetsArray.optJSONObject(n));
                    assets.add(anAsset);
                }
            }
        }
        
        /**
         * Returns the url of the first asset whose type is exactly "Marketing", so any later
         * marketing assets are ignored.
         */
        public String getMarketingUrl() {
            for( Asset anAsset : assets ) {
                if( anAsset.isMarketingType() )
                    return anAsset.url;
            }
            return null; // not found
        }
        
    }
    
    /**
     * An image belonging to a product. Its type tells marketing images from display images, and
     * its regions list rectangles within it.
     */
    public static class Asset {
        public String type;
        public String url;
        public String orientation;
        public List<Region> regions;
        
        public Asset(JSONObject jsonObject) {
            type = jsonObject.optString(KEY_TYPE);
            url = jsonObject.optString(KEY_URL);
            orientation = jsonObject.optString(KEY_ORIENTATION);
            regions = new ArrayList<Region>();
            JSONArray regionsArray = jsonObject.optJSONArray(KEY_REGIONS);
            if( regionsArray!=null ) {
                for( int n=0; n<regionsArray.length(); n++ ) {
                    Region aRegion = new Region(regionsArray.optJSONObject(n));
                    regions.add(aRegion);
                }
            }
        }
        
        public boolean isMarketingType() {
            // Case-sensitive match. type comes from optString, which gives a string rather than
            // null for a missing key, so this call does not fail then.
            return type.equals(VALUE_MARKETING);
        }
        
        public boolean isDisplayType() {
            return type.equals(VALUE_DISPLAY);
        }
    }
    
    /**
     * A rectangle within an asset, with position, size, an ID and a rotation, all read as ints
     * that default to 0 when absent.
     */
    public static class Region {
        public int left;
        public int top;
        public int width;
        public int height;
        public int regionID;
        public int rotation;
        
        public Region(JSONObject jsonObject) {
            left = jsonObject.optInt(KEY_LEFT);
            top = jsonObject.optInt(KEY_TOP);
            width = jsonObject.optInt(KEY_WIDTH);
            height = jsonObject.optInt(KEY_HEIGHT);
            regionID = jsonObject.optInt(KEY_REGION_ID);
            rotation = jsonObject.optInt(KEY_ROTATION);
        }
    }
    
}
