/*
 * Parses an XML string into a chosen GetReaderResponse subtype with Jackson, building a fresh
 * mapper on each call.
 */
package com.jalrovik.util;

import com.jalrovik.llrpmessage.GetReaderResponse;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

public class XMLUtils {

    private XMLUtils(){}

    public static<T extends GetReaderResponse>  T extractGetReaderResponse(
        String content, 
        Class<T> classType
    ) throws JsonProcessingException {
        JacksonXmlModule module = new JacksonXmlModule();
        // With wrapping off, repeated elements bind to lists directly, without an enclosing
        // element.
        module.setDefaultUseWrapper(false);
        XmlMapper xmlMapper = new XmlMapper(module);

        return xmlMapper.readValue(content, classType);
    }

}
