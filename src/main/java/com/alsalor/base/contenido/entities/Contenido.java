/*
 * Persistent entity holding descriptive data about a stored file: its name, content type, size,
 * extension, MD5 checksum, a thumbnail flag and a search text column. Bean Validation limits cap
 * the string lengths. The class-level jconf annotations attach custom attributes named exist, url
 * and thumbnail, and url and thumbnail are handled by the same class.
 */
package com.alsalor.base.contenido.entities;

import com.alsalor.base.contenido.extras.FileCustExist;
import com.alsalor.base.contenido.extras.FileCustUrl;
import com.alsalor.core.AuditableEntity;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;
import com.alsalor.jconf.annot.JConfCustomAttr;
import com.alsalor.jconf.annot.JConfCustomAttrs;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.validation.constraints.Size;

@Entity
@EntityInfo(gender = Gender.MALE, name = "contenido", namePlural = "contenidos")
@JConfCustomAttrs(value
        = {
            @JConfCustomAttr(name = "exist", value = FileCustExist.class),
            @JConfCustomAttr(name = "url", value = FileCustUrl.class),
            @JConfCustomAttr(name = "thumbnail", value = FileCustUrl.class)

        }
)
public class Contenido extends AuditableEntity {

    // The validation messages wrap the limit in <b> markup; the same pattern repeats on the other
    // size-limited fields.
    @Size(max = 255, message = "El nombre puede tener un máximo de <b>255</b> letras")
    private String name;

    @Size(max = 255, message = "El tipo de contenido puede tener un máximo de <b>255</b> letras")
    private String contentType;
    // Mapped to the column size_file instead of a column named after the field. It is a wrapper
    // Long, so null means no size has been recorded.
    @Column(name = "size_file")
    private Long size;

    @Size(max = 20, message = "La extensión puede tener un máximo de <b>20</b> letras")
    private String extension;
    // 32 is the length of an MD5 digest written as hex, and the column length and the @Size limit
    // use the same value.
    @Column(name = "md5", length = 32)
    @Size(max = 32, message = "El MD5 puede tener un máximo de <b>32</b> letras")
    private String md5;

    // A wrapper Boolean, so besides true and false it can be null when the flag was never set.
    private Boolean existthumbnail;

    public Boolean getExistthumbnail() {
        return existthumbnail;
    }

    public void setExistthumbnail(Boolean existthumbnail) {
        this.existthumbnail = existthumbnail;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    // Stored in search_col. Nothing in this class fills it, so it stays null unless setSearch is
    // called.
    @Column(name = "search_col")
    private String search;

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    // Overrides the superclass hook with the file name, so it returns null when no name is set.
    @Override
    public String myName() {
        return getName();
    }

}
