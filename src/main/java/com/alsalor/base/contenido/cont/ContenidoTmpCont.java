/*
 * Stateless EJB that stores temporary content records together with their files on disk. create
 * and update run assign, then validate, then tran.build. They then persist or merge the entity and
 * write the uploaded bytes through FileUtils, keyed by the entity id. remove deletes the file
 * before the entity. get copies a stored record's metadata into a Contenido.
 */
package com.alsalor.base.contenido.cont;

import com.alsalor.base.contenido.entities.Contenido;
import com.alsalor.base.contenido.entities.ContenidoTmp;
import com.alsalor.base.contenido.tran.ContenidoTmpTran;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.GenericContTran;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.core.util.FileUtils;
import com.alsalor.methodname.MethodName;

import java.util.logging.Logger;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;

import org.apache.commons.io.FilenameUtils;

@Stateless
@LocalBean
public class ContenidoTmpCont extends GenericContTran<ContenidoTmp, ContenidoTmpTran> {

    private static Logger logger = Logger.getLogger(ContenidoTmpCont.class.getName());

    @Override
    @MethodName(name = "CONTENIDO_TMP_ADD")
    public ContenidoTmp create(ContenidoTmpTran tran) throws Exception {
        assign(tran, Op.CREATE);
        validate(tran, Op.CREATE);
        ContenidoTmp retorno = tran.build(Op.CREATE);
        // The file is written after persist, using the id of the persisted entity as its key.
        em.persist(retorno);
        if (tran.getContent() != null) {
            FileUtils.createOrReplace(tran.getContent(), retorno.getId(), true);
        }
        return retorno;
    }

    @Override
    @MethodName(name = "CONTENIDO_TMP_UPD")
    public ContenidoTmp update(ContenidoTmpTran tran) throws Exception {
        assign(tran, Op.UPDATE);
        validate(tran, Op.UPDATE);
        ContenidoTmp retorno = tran.build(Op.UPDATE);
        // Unlike create, an empty byte array is skipped here, so an update without new bytes keeps
        // the existing file.
        if (tran.getContent() != null && tran.getContent().length > 0) {
            FileUtils.createOrReplace(tran.getContent(), retorno.getId(), true);
        }
        em.merge(retorno);
        return retorno;
    }

    @Override
    @MethodName(name = "CONTENIDO_TMP_REM")
    public ContenidoTmp remove(RemoveTran tran) throws Exception {
        ContenidoTmp retorno = findEx(tran.getId());
        // If findEx fails, neither the file nor the row is touched.
        FileUtils.deleteFile(retorno.getId(), true);

        em.remove(retorno);
        return retorno;
    }

    public void assign(ContenidoTmpTran tran, Op op) throws Exception {

        // On update, the entity loaded into "me" is the same object that build later mutates. Its
        // old size is therefore read before build overwrites it.
        tran.setMd5(CoreGlobal.md5(tran.getContent()));
        tran.setNombre(FilenameUtils.removeExtension(tran.getNombre()));

        if (op == Op.UPDATE) {
            tran.setMe(findEx(tran.getId()));
            tran.setSizeOld(((ContenidoTmp) tran.getMe()).getSize());
        }
    }

    public void validate(ContenidoTmpTran tran, Op op) throws Exception {

        // assign has already stripped the extension from nombre; when nombre is empty the upload
        // name is used instead, e.g. "report.pdf" becomes "report".
        if (tran.getNombre() == null || tran.getNombre().isEmpty()) {
            tran.setNombre(FilenameUtils.removeExtension(tran.getName()));
        }
        if (Op.CREATE.equals(op)) {
            if (tran.getContent() == null) {
                throw new Exception("No se recibio el archivo.");
            }
        }
    }

    /**
     * Only metadata is copied; no file content is loaded into the result.
     */
    public Contenido get(Long id) throws Exception {
        ContenidoTmp in = findEx(id);
        Contenido retorno = new Contenido();
        retorno.setContentType(in.getContentType());
        retorno.setExtension(in.getExtension());
        retorno.setName(in.getNombre());
        retorno.setMd5(in.getMd5());
        retorno.setSize(in.getSize());
        return retorno;
    }

}
