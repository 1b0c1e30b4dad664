/*
 * Maps the first segment of a deep-link id to a base URL: "1" picks one host, and "2" or any other
 * value picks the other. The match ignores case, and a null argument throws.
 */
package com.cylevan.hp.htmlqrsample;

public class Utils {
    public static String getUrl(String no){
        String url = "";
        if (no.equalsIgnoreCase("1")){
            url = "http://develop.placeholder.example";
        } else if (no.equalsIgnoreCase("2")){
            url = "http://portal.qrsite.example";
        }else{
            url = "http://portal.qrsite.example";
        }
        return url;
    }

}
