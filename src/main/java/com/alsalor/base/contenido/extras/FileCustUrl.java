/*
 * Computes an absolute URL for a Contenido from the current request's base URI, as a custom JConf
 * value: key "url" appends file?id=, "thumbnail" appends file/thumbnail?id=, and any other key or
 * a null content yields the base alone; on any error it logs and returns null.
 */
package com.alsalor.base.contenido.extras;

import com.alsalor.base.contenido.entities.Contenido;
import com.alsalor.core.config.ServerConfigCont;
import com.alsalor.core.config.SistemConfig;
import com.alsalor.core.extras.RequestContext;
import com.alsalor.jconf.JConfCustomValue;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FileCustUrl implements JConfCustomValue<String, Contenido> {

    @Override
    public String getValue(Contenido t, String key) {
        try {
            String urlFiles = RequestContext.getContainerRequestContext().getUriInfo().getBaseUri().toURL().toString();

            if(urlFiles.startsWith("http")){
                if(ServerConfigCont.read("sistem", SistemConfig.class).isHttps())
                    urlFiles = urlFiles.replaceFirst("^http:", "https:");
            }else{
                urlFiles = ServerConfigCont.read("sistem", SistemConfig.class).isHttps()?"https://" + urlFiles:"http://" + urlFiles;
            }

            if ("url".equals(key)) {
                if(t != null)
                    urlFiles += "file?id=" + t.getId();
            } else if("thumbnail".equals(key)){
                if(t != null)
                    urlFiles += "file/thumbnail?id=" + t.getId();
            }
            return urlFiles;
        } catch (Exception ex) {
            Logger.getLogger(FileCustUrl.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    @Override
    public Class getReturnClass() {
        return String.class;
    }

}
