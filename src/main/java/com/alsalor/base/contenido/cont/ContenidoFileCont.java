/*
 * Runs maintenance over every file FileUtils lists. It regenerates thumbnails for stored files
 * through ContenidoCont, and deletes files whose numeric name has no matching Contenido row.
 */
package com.alsalor.base.contenido.cont;

import com.alsalor.base.contenido.entities.Contenido;
import com.alsalor.core.util.FileUtils;
import com.alsalor.methodname.MethodName;

import java.io.File;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@LocalBean
@Stateless
public class ContenidoFileCont {

    @EJB
    ContenidoCont contenidoCont;

    @MethodName(name = "CONTENIDO_REGENERATE_THUMBNAILS")
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void regenerateThumbNails() {
        File[] listFiles = FileUtils.getFiles();
        for (File file : listFiles) {
            // Thumbnail files are skipped, so no thumbnail is ever made of a thumbnail.
            if (!file.getName().endsWith("_thumb.png")) {
                contenidoCont.thumbnail(file);
            }
        }

    }

    @MethodName(name = "CONTENIDO_REMOVE_UNUSED")
    public void removeUnused() {
        File[] listFiles = FileUtils.getFiles();
        for (File file : listFiles) {
            // "42_thumb.png" is cut to "42"; a plain file keeps its whole name. A thumbnail is
            // therefore deleted along with its orphan file. A name that is not a number makes
            // Long.valueOf throw and stops the loop.
            int end = file.getName().indexOf("_thumb.png");
            String name = end >= 0 ? file.getName().substring(0, end) : file.getName();
            Contenido contenido = contenidoCont.find(Long.valueOf(name));
            if (contenido == null) {
                file.delete();
            }

        }

    }

}
