/*
 * Transfer object for a Persona's profile image, pairing an image string with a ContenidoTran for
 * its content on top of what GenericContenidoTran carries.
 */
package com.alsalor.base.rrhh.tran;

import com.alsalor.base.contenido.tran.ContenidoTran;
import com.alsalor.base.contenido.tran.GenericContenidoTran;
import com.alsalor.base.rrhh.entities.Persona;

public class PersonaProfileImgTran extends GenericContenidoTran<Persona> {

	private String profileImg;

	private ContenidoTran profileImgContenido;

	public String getProfileImg() {
		return profileImg;
	}

	public void setProfileImg(String profileImg) {
		this.profileImg = profileImg;
	}

	public ContenidoTran getProfileImgContenido() {
		return profileImgContenido;
	}

	public void setProfileImgContenido(ContenidoTran profileImgContenido) {
		this.profileImgContenido = profileImgContenido;
	}

}
