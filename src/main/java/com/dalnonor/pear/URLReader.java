/*
 * Downloads the text at a URL, decodes it as UTF-8 and joins its lines without separators; the
 * reader is closed even if reading fails, and errors go to the caller.
 */
package com.dalnonor.pear;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class URLReader {
	
	public String read(String url_string) throws Exception {
		URL url = new URL(url_string);
        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF8"));
        
        String content = ""; 
        String inputLine;

        try {
            while ((inputLine = in.readLine()) != null) {
            	content = content+inputLine;
            }
        } finally {
        	in.close();
        }
        
        return content;
	}
	
}
