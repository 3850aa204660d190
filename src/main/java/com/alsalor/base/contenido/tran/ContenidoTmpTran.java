/*
 * Carries an upload plus the extra fields nombre, md5 and sizeOld for temporary content. build
 * applies them to a new ContenidoTmp on create, or to the entity already placed in "me" on update.
 */
package com.alsalor.base.contenido.tran;

import com.alsalor.base.contenido.entities.ContenidoTmp;
import com.alsalor.core.FileTran;
import com.alsalor.core.extras.Op;

import org.apache.commons.io.FilenameUtils;

public class ContenidoTmpTran<T extends ContenidoTmp> extends FileTran<T> {

    private String nombre;
    private String md5;
    private Long sizeOld;

    @SuppressWarnings("unchecked")
    public ContenidoTmp build(Op op) {
        // On update this relies on the controller's assign having loaded the existing entity into
        // "me"; on create a fresh entity is made.
        ContenidoTmp retorno;
        if (Op.CREATE.equals(op)) {
            retorno = new ContenidoTmp();
        } else {
            retorno = getMe();
        }

        retorno.setNombre(getNombre());
        // nombre is always overwritten, but null or empty md5, type, size and name leave the old
        // values in place on update.
        if (getMd5() != null) {
            retorno.setMd5(getMd5());
        }
        if (getContentType() != null && !getContentType().isEmpty()) {
            retorno.setContentType(getContentType());
        }
        if (getSize() != null) {
            retorno.setSize(getSize());
        }
        if (getName() != null && !getName().trim().isEmpty()) {
            // For example, a name of "photo.jpg" gives the extension "jpg".
            retorno.setExtension(FilenameUtils.getExtension(getName()));
        }

        // The built entity is stored back as "me", and the unchecked cast assumes it fits T.
        setMe((T) retorno);
        return retorno;
    }

    /**
     * @return the nombre
     */
    public String getNombre() {
        return nombre;
    }

    /**
     * @param nombre the nombre to set
     */
    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    /**
     * @return the md5
     */
    public String getMd5() {
        return md5;
    }

    /**
     * @param md5 the md5 to set
     */
    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * @return the sizeOld
     */
    public Long getSizeOld() {
        return sizeOld;
    }

    /**
     * @param sizeOld the sizeOld to set
     */
    public void setSizeOld(Long sizeOld) {
        this.sizeOld = sizeOld;
    }

}
