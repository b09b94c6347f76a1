/*
 * Fills the driver options from an XML file in the app's assets, then builds the peripherals.
 * createSDK parses the file with SAX; at each closing tag whose name equals an option key,
 * ignoring case, the element's text becomes that key's value, and other tags are ignored. When the
 * parse ends, the base setupSDK turns those values into drivers.
 */
package com.calbelia.android.powapos.peripherals;

import android.content.Context;

import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.powapos.peripherals.platform.base.PowaPeripheralCallback;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class PowaAssetsConfig extends PowaConfig {
    String path = "powapossdk/config.xml";

    public PowaAssetsConfig(Context context, PowaPeripheralCallback peripheralCallback,
                            String path) {
        super(context, peripheralCallback);

        this.path = path;
    }

    @Override
    public void createSDK() {
        try {
            // A missing asset, malformed XML or any other failure up to the end of the parse
            // becomes one PowaException with the message Loading error, and setupSDK is then not
            // reached.
            InputStream is = this.context.getAssets().open(path);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // Do not resolve external entities
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // The parser does not support these features
            }

            ContentHandler parser = new ContentHandler();
            xr.setContentHandler(parser);
            xr.parse(new InputSource(is));
        } catch (Exception e) {
            throw new PowaException("PowaConfig", "Loading error.");
        }

        try {
            // Errors here, such as a configured class that is not a PowaDevice, surface as a
            // separate SDK initialization error.
            setupSDK();
        } catch (Exception e) {
            throw new PowaException("PowaConfig", "SDK initialization error.");
        }
    }

    @Override
    public String getOption(String key) {
        return options.get(key);
    }

    private class ContentHandler extends DefaultHandler {
        /**
         * Reset at each start tag and replaced by each characters call, so an empty element like
         * <printer/> stores an empty string, which later yields no driver.
         */
        String elementText;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            elementText = "";
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            elementText = new String(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Only keys already present can match, so just the four preset in PowaConfig get
            // filled; <Scanner>a.b.C</Scanner> sets scanner to a.b.C.
            ArrayList<String> keys = Collections.list(options.keys());

            for (String k : keys) {
                if (qName.equalsIgnoreCase(k)) {
                    options.put(k, elementText);
                    return;
                }
            }
        }
    }
}
