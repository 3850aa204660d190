package com.alsalor.base.contenido.entities;

import com.alsalor.core.AuditableEntity;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.validation.constraints.Size;

/**
 * Metadata of a temporary upload. The file itself is stored apart from the Contenido files, under
 * the entity id (FileUtils with tmp=true).
 */
@Entity
@Table(name = "contenido_tmp")
@EntityInfo(gender = Gender.MALE, name = "contenido temporal", namePlural = "contenidos temporales")
public class ContenidoTmp extends AuditableEntity {

    // Upload name without its extension.
    @Size(max = 255, message = "El nombre puede tener un máximo de <b>255</b> letras")
    private String nombre;

    @Size(max = 255, message = "El tipo de contenido puede tener un máximo de <b>255</b> letras")
    private String contentType;

    // Mapped to column size_file, as in Contenido.
    @Column(name = "size_file")
    private Long size;

    @Size(max = 20, message = "La extensión puede tener un máximo de <b>20</b> letras")
    private String extension;

    // MD5 digest as hex.
    @Column(name = "md5", length = 32)
    @Size(max = 32, message = "El MD5 puede tener un máximo de <b>32</b> letras")
    private String md5;

    public ContenidoTmp() {
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    // Nothing requires nombre, so this can return null.
    @Override
    public String myName() {
        return getNombre();
    }

}
