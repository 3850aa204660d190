/*
 * Serves the cover image of a content list as a PNG stream under contenidolist/thumbnail. The list
 * is looked up by id, and its portada id is then used to find the stored file and its thumbnail.
 * The shared "nodisponible" image is returned when either the list or the file is missing.
 */
package com.alsalor.base.contenido.serv;

import com.alsalor.base.contenido.cont.ContenidoCont;
import com.alsalor.base.contenido.cont.ContenidoListCont;
import com.alsalor.base.contenido.entities.Contenido;
import com.alsalor.base.contenido.entities.ContenidoList;
import com.alsalor.core.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.enterprise.context.RequestScoped;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Servicios de lista de contenido
 *
 */
@RequestScoped
@LocalBean
@Path("contenidolist")
public class ContenidoListServ {

    //<editor-fold defaultstate="collapsed" desc="COLABORADORES">
    @EJB
    ContenidoListCont contenidoListCont;

    @EJB
    ContenidoCont contenidoCont;
    //</editor-fold>

    @GET
    @Path("/thumbnail")
    public Response get(
            @QueryParam("id") Long id,
            @QueryParam("h") Integer height,
            @QueryParam("w") Integer width) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
        
        ContenidoList contenidoList = contenidoListCont.find(id);
        // An unknown list id gets the placeholder image with status 200 rather than an error
        // status.
        if(contenidoList == null){
            File file = FileUtils.getThumbnailFile("nodisponible");
            InputStream is = new FileInputStream(file);
            return Response.ok(is).header("Content-Type", "image/png").build();
        }
        // From here on id holds the portada content id, not the list id, so every lookup below
        // works on the cover.
        id = contenidoList.getPortadaId();
        
        Contenido contenido = contenidoCont.find(id);

        if (FileUtils.exist(id)) {
            // The content type, or null when no Contenido row matches the cover id, is passed so
            // that FileUtils can choose this id's thumbnail or a default one.
            File file = FileUtils.findThumbnailOrDefault(id, contenido == null ? null : contenido.getContentType());
            if(!file.exists()){
                return Response.noContent().build(); 
            }
            InputStream is = new FileInputStream(file);
            if(is == null){
                return Response.noContent().build(); 
            }
            return Response.ok(is).header("Content-Type", "image/png").build();
        }
        // When FileUtils reports no file for the cover id, the same placeholder as for an unknown
        // list is sent.
        File file = FileUtils.getThumbnailFile("nodisponible");
        InputStream is = new FileInputStream(file);
        return Response.ok(is).header("Content-Type", "image/png").build();

        
    }
    
    
}
