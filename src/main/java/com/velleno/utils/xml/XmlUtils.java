/*
 * Builds P2PV2 records from an XML string shaped as a P2PList root whose P2P children each hold
 * ID, UUID and SubKey elements, parsing with the reader from HttpUtils.
 */
package com.velleno.utils.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class XmlUtils {
    /**
     * Returns an empty list when parsing fails or the root is not P2PList; tag names match
     * case-insensitively and other elements at either level are skipped.
     */
    public static List<P2PV2> parseP2p(String xml) {
        SAXReader reader = HttpUtils.createReader();
        List<P2PV2> list = new ArrayList<P2PV2>();
        try {
            Document doc = reader.read(HttpUtils.str2Is(xml));
            Element root = doc.getRootElement();
            if ("P2PList".equalsIgnoreCase(root.getName())) {
                // Only direct children of the root are scanned, so P2P elements nested deeper are
                // not found.
                for (Iterator i = root.elementIterator(); i.hasNext(); ) {
                    Element element = (Element) i.next();
                    if ("P2P".equalsIgnoreCase(element.getName())) {
                        P2PV2 p2pV2 = new P2PV2();
                        // A repeated ID, UUID or SubKey tag overwrites the earlier value; a
                        // missing tag leaves that field as P2PV2 initializes it.
                        for (Iterator j = element.elementIterator(); j.hasNext(); ) {
                            Element p2p = (Element) j.next();
                            if ("ID".equalsIgnoreCase(p2p.getName())) {
                                p2pV2.id = p2p.getText();
                            } else if ("UUID".equalsIgnoreCase(p2p.getName())) {
                                p2pV2.uuid = p2p.getText();
                            } else if ("SubKey".equalsIgnoreCase(p2p.getName())) {
                                p2pV2.SubKey = p2p.getText();
                            }
                        }


                        // Each P2P element adds one entry even when none of its children matched.
                        list.add(p2pV2);
                    }
                }
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        }

        return list;
    }

}
