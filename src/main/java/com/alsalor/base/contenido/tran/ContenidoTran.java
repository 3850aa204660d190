/*
 * Carries file metadata for a Contenido and writes it onto either a new entity or the one already
 * held, depending on the operation. It then stores the result back as the held entity, so later
 * getMe calls return the built object.
 */
package com.alsalor.base.contenido.tran;

import com.alsalor.base.contenido.entities.Contenido;
import com.alsalor.core.FileTran;
import com.alsalor.core.extras.Op;
import com.alsalor.core.util.SearchUtil;

public class ContenidoTran extends FileTran<Contenido> {

	private Long tempId;
	private String md5;
	private Long sizeOld;
	private String extension;

	public Contenido build(Op op) {

		Contenido retorno;

		// On CREATE a fresh Contenido is made; on any other operation the entity set earlier
		// through setMe is edited, so it must be set before build.
		if (Op.CREATE.equals(op)) {
			retorno = new Contenido();

		} else {
			retorno = getMe();
		}

		retorno.setName(getName());

		if (getMd5() != null) {
			retorno.setMd5(getMd5());

		}
		if (getContentType() != null && getContentType().length() != 0) {
			retorno.setContentType(getContentType());

		}

		if (getSize() != null) {
			retorno.setSize(getSize());

		}

		// The extension is copied only when the name has text; a blank or null name leaves the
		// entity's extension as it was.
		if (getName() != null && !getName().trim().isEmpty()) {
			retorno.setExtension(getExtension());
		}

		retorno.setSearch(SearchUtil.toStore(name));

		setMe(retorno);
		return retorno;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public Long getSizeOld() {
		return sizeOld;
	}

	public void setSizeOld(Long sizeOld) {
		this.sizeOld = sizeOld;
	}

	public Long getTempId() {
		return tempId;
	}

	public void setTempId(Long tempId) {
		this.tempId = tempId;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

}
