package com.calbelia.android.sdk.powapin;

import android.content.Context;

import com.calbelia.android.powapos.common.base.PowaException;
import com.calbelia.android.sdk.powapin.core.ped.PowaPEDCallback;
import com.calbelia.android.sdk.powapin.core.server.PowaServerCallback;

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

/**
 * SDK builder utility class.<br/>
 * This class is for quickly creating instance of PowaPIN from a simple configuration xml. Place the configuration xml in assets folder.
 *
 */
public class PowaPINAssetsConfig extends PowaPINConfig {

    /**
     * Default asset path, replaced by the constructor argument; a null argument overwrites it with
     * null.
     */
    String path = "powapossdk/config.xml";

    /**
     * SDK configuration class
     * @param context Android context used to open the assets.
     * @param sdkCallback The client callback for initialization result.
     * @param pedCallback The callback for PED event.
     * @param serverCallback The callback for server event.
     * @param path path to xml file
     */
    public PowaPINAssetsConfig(Context context, PowaPINCallback sdkCallback, PowaPEDCallback pedCallback, PowaServerCallback serverCallback, String path) {
        super(context, sdkCallback, pedCallback, serverCallback);
        this.path = path;
    }

    @Override
    public void createSDK() {
        try {
            InputStream stream = this.context.getAssets().open(this.path);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xmlReader = sp.getXMLReader();
            ContentHandler parser = new ContentHandler();
            xmlReader.setContentHandler(parser);
            xmlReader.parse(new InputSource(stream));
        } catch (Exception ex) {
            // Any open or parse failure is rethrown without its cause, and setupSDK is skipped.
            throw new PowaException(TAG, "Loading error.");
        }

        try {
            this.setupSDK();
        } catch (Exception ex) {
            throw new PowaException(TAG, "SDK initialization error.");
        }
    }

    @Override
    public String getOption(String option) {
        return this.options.get(option);
    }

    /**
     * Only copies text for elements whose local name matches an existing option key, ignoring
     * case; unknown elements are dropped and no new keys are added.
     */
    private class ContentHandler extends DefaultHandler {

        String tempVal;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            tempVal = "";
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Keeps only the last chunk of text; if the parser splits an element's text across
            // calls, earlier chunks are lost.
            tempVal = new String(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Keys are copied to a list first so the table is not iterated while put modifies it.
            ArrayList<String> list = Collections.list(PowaPINAssetsConfig.this.options.keys());

            for (String item : list) {
                if (qName.equalsIgnoreCase(item)) {
                    PowaPINAssetsConfig.this.options.put(item, tempVal);
                    break;
                }
            }
        }
    }
}
