package com.dallator.diff.filter;

import java.io.IOException;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves the XHTML 1.0 Transitional DTD and its entity sets to the copies in the dtd/
 * resources beside this class, by public id or by a system id ending in the file name. Any other
 * entity gives null, so the parser resolves it itself.
 */
public class DtdResolver implements EntityResolver {
  static final String[][] files = {
    {"-//W3C//DTD XHTML 1.0 Transitional//EN", "xhtml1-transitional.dtd"},
    {"-//W3C//ENTITIES Latin 1 for XHTML//EN", "xhtml-lat1.ent"},
    {"-//W3C//ENTITIES Symbols for XHTML//EN", "xhtml-symbol.ent"},
    {"-//W3C//ENTITIES Special for XHTML//EN", "xhtml-special.ent"}};

  public DtdResolver() {
  }

  public InputSource resolveEntity(String publicId, String systemId)
      throws SAXException, IOException {
    for (int i = 0; i < files.length; i++) {
      // equals(null) is false, so a null public id matches by system id alone, and a null system
      // id by public id alone.
      if (files[i][0].equals(publicId)
          || (systemId != null && systemId.endsWith(files[i][1]))) {
        URL url = DtdResolver.class.getResource("dtd/" + files[i][1]);
        // A missing copy gives null, so the parser resolves the entity itself.
        if (url == null)
          return null;
        InputSource source = new InputSource(url.openStream());
        source.setPublicId(publicId);
        // The resource's URL becomes the system id, so references relative to the DTD resolve
        // beside it.
        source.setSystemId(url.toString());
        return source;
      }
    }
    return null;
  }
}
