/*
 * Stores Contenido records together with their uploaded files, and keeps the used-space count and
 * thumbnails in step with them. Create and update share the same order of steps: assign fills in
 * derived fields, validate checks the input, the transfer object builds the entity, and then the
 * bytes are written through FileUtils under the entity id. Each write is reported to
 * EspacioUsadoCont, and thumbnail then starts an asynchronous Vert.x job that later sets
 * existthumbnail on the row. Remove deletes the row, releases its space and then deletes the
 * stored file.
 */
package com.alsalor.base.contenido.cont;

import ar.gob.misiones.thumbnail.Thumbnail;

import com.alsalor.base.contenido.entities.Contenido;
import com.alsalor.base.contenido.tran.ContenidoTran;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.GenericContTran;
import com.alsalor.core.PersistableEntity;
import com.alsalor.core.SearchDTO;
import com.alsalor.core.VertxUtil;
import com.alsalor.core.config.ServerConfigCont;
import com.alsalor.core.config.SistemConfig;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.core.pagination.ResultPaginated;
import com.alsalor.core.util.FileUtils;
import com.alsalor.methodname.MethodName;

import io.vertx.core.Future;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Asynchronous;
import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.apache.commons.io.FilenameUtils;

@LocalBean
@Stateless
public class ContenidoCont extends GenericContTran<Contenido, ContenidoTran> {

    private static final Logger logger = Logger.getLogger(ContenidoCont.class.getName());

    @EJB
    private EspacioUsadoCont espacioUsadoCont;

    @EJB
    private ContenidoTmpCont contenidoTmpCont;

    @Override
    @MethodName(name = "CONTENIDO_ADD")
    public Contenido create(ContenidoTran tran) throws Exception {
        // assign computes md5 and size from whatever content arrived, which may still be null
        // here; the temporary-upload branch below then overwrites those fields with the stored
        // copy's values.
        assign(tran, Op.CREATE);
        // A temporary upload (contenido/tmp) named by tempId supplies the file when none came.
        if (tran.getTempId() != null && tran.getContent() == null) {
            Contenido tmp = contenidoTmpCont.get(tran.getTempId());
            tran.setName(tmp.getName());
            tran.setContentType(tmp.getContentType());
            tran.setExtension(tmp.getExtension());
            tran.setMd5(tmp.getMd5());
            tran.setSize(tmp.getSize());
            tran.setContent(FileUtils.read(tran.getTempId(), true));
        }
        validate(tran, Op.CREATE);

        Contenido contenido = tran.build(Op.CREATE);

        // The id read after persisting becomes the stored file's name, and thumbnail later parses
        // that name back into the id, so the file must be written after the persist.
        em.persist(contenido);
        if (tran.getContent() != null) {
            File file = FileUtils.createOrReplace(tran.getContent(), contenido.getId());
            espacioUsadoCont.add(contenido);
            thumbnail(file);
        }

        return contenido;
    }

    @Override
    @MethodName(name = "CONTENIDO_UPD")
    public Contenido update(ContenidoTran tran) throws Exception {
        assign(tran, Op.UPDATE);
        validate(tran, Op.UPDATE);

        Contenido contenido = tran.build(Op.UPDATE);

        // A null or zero-length content keeps the current file, so an update can change metadata
        // alone; only real bytes replace the file and its thumbnail.
        if (tran.getContent() != null && tran.getContent().length > 0) {
            File file = FileUtils.createOrReplace(tran.getContent(), contenido.getId());
            thumbnail(file);
            // Passes the size captured in assign before the update, together with the rebuilt
            // entity.
            espacioUsadoCont.add(contenido, tran.getSizeOld());
        }
        em.merge(contenido);
        return contenido;
    }

    @Override
    @MethodName(name = "CONTENIDO_REM")
    public Contenido remove(RemoveTran tran) throws Exception {

        Contenido contenido = findEx(tran.getId());
        em.remove(contenido);
        espacioUsadoCont.remove(contenido);
        // The file is deleted only after the row and its space accounting are gone; removeFisico
        // does nothing when no file with that id exists.
        removeFisico(tran);
        return contenido;
    }

    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @MethodName(name = "CONTENIDO_FISICO_REM")
    public void removeFisico(RemoveTran tran) throws Exception {
        if (FileUtils.exist(tran.getId())) {
            FileUtils.deleteFile(tran.getId());
        }
    }

    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void thumbnail(File file) {
        try {
            SistemConfig conf = ServerConfigCont.read("sistem", SistemConfig.class);
            Thumbnail ms = VertxUtil.getMs(Thumbnail.class);
            Future<Void> future = ms.generate(file, new File(ServerConfigCont.appFolder() + "/resources/" + file.getName() + "_thumb.png").getAbsolutePath(), conf.getThumbnail().getAncho(), conf.getThumbnail().getAlto());
            future.onSuccess(v -> {
                // Flag the content as having a thumbnail after a short delay
                VertxUtil.vertx.setTimer(2000, timerId -> {
                    try {
                        // The callback runs on a Vert.x timer, so it looks the bean up through
                        // CoreGlobal.injectEJB instead of using this.
                        ContenidoCont controller = CoreGlobal.injectEJB(ContenidoCont.class);
                        String name = file.getName();
                        // The file name must be the numeric id; a name such as "abc" makes
                        // Long.valueOf throw, which is logged below, and a missing row is skipped.
                        Contenido contenido = controller.find(Long.valueOf(name));
                        if (contenido != null) {
                            contenido.setExistthumbnail(true);
                            controller.nativeMerge(contenido);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "thumbnail.generator error", e);
                    }
                });
            }).onFailure(throwable -> {
                logger.log(Level.SEVERE, "thumbnail  error MS ", throwable);
                // After the same delay: a failure can come back before the caller's transaction
                // commits, and merging the row read then would undo that create or update.
                VertxUtil.vertx.setTimer(2000, timerId -> {
                ContenidoCont controller = CoreGlobal.injectEJB(ContenidoCont.class);
                String name = file.getName();
                // This timer has no try block, so a failed lookup or merge here is not logged by
                // this method.
                Contenido contenido = controller.find(Long.valueOf(name));
                if (contenido != null) {
                    contenido.setExistthumbnail(false);
                    controller.nativeMerge(contenido);
                }
                });
            });
        } catch (Exception e) {
            logger.log(Level.SEVERE, "thumbnail  error", e);
        }
    }

    /**
     * Strips only the last extension, so "foto.tar.gz" becomes "foto.tar". Size is taken from the
     * content length only when none was given. On UPDATE it loads the current entity into me and
     * keeps its size as sizeOld for the space accounting.
     */
    private void assign(ContenidoTran tran, Op op) throws Exception {
        tran.setMd5(CoreGlobal.md5(tran.getContent()));
        tran.setName(FilenameUtils.removeExtension(tran.getName()));
        if (tran.getSize() == null && tran.getContent() != null) {
            tran.setSize(Long.valueOf(tran.getContent().length));
        }
        if (op == Op.UPDATE) {
            tran.setMe(findEx(tran.getId()));
            tran.setSizeOld(tran.getMe().getSize());
        }

    }

    /**
     * A name is required for both operations, but content is required only on CREATE.
     */
    private void validate(ContenidoTran tran, Op op) throws Exception {
        emptyExc(tran.getName(), "Debe ingresar el nombre");
        if (Op.CREATE.equals(op) && tran.getContent() == null) {
            throw new Exception("No se recibió el archivo.");
        }
    }

    @MethodName(name = "CONTENIDO_SEARCH")
    public ResultPaginated search(SearchDTO search) throws Exception {
        return super.search(search, "search");
    }


}
