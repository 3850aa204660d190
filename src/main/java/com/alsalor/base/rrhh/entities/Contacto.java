/*
 * JPA entity holding two phone numbers and an email address for a contact, each capped at 255
 * characters by bean validation, with audit fields inherited from AuditableEntity. A static helper
 * copies those values between two instances, and the email also serves as the entity's display
 * name.
 */
package com.alsalor.base.rrhh.entities;

import com.alsalor.core.AuditableEntity;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

import javax.persistence.Entity;
import javax.validation.constraints.Size;

@Entity
@EntityInfo(name = "contacto", namePlural = "contactos", gender = Gender.MALE)
public class Contacto extends AuditableEntity {
	private static final long serialVersionUID = 1L;

	@Size(max = 255, message = "La longitud m\u00e1xima del telefono es 255 caracteres")
	private String tel1;

	@Size(max = 255, message = "La longitud m\u00e1xima del telefono es 255 caracteres")
	private String tel2;
	@Size(max = 255, message = "La longitud m\u00e1xima del correo es 255 caracteres")
	private String correo;

	public String getTel1() {
		return tel1;
	}

	public void setTel1(String tel1) {
		this.tel1 = tel1;
	}

	public String getTel2() {
		return tel2;
	}

	public void setTel2(String tel2) {
		this.tel2 = tel2;
	}

	public String getCorreo() {
		return correo;
	}

	public void setCorreo(String correo) {
		this.correo = correo;
	}

	/**
	 * Copies the six audit fields and the three contact fields from origenDatos onto destinoDatos;
	 * the id is not among them, so the destination keeps its own identity.
	 */
	public static void copiarDatos(Contacto origenDatos, Contacto destinoDatos) {
		destinoDatos.setCreatedAt(origenDatos.getCreatedAt());
		destinoDatos.setCreatedBy(origenDatos.getCreatedBy());
		destinoDatos.setDeletedAt(origenDatos.getDeletedAt());
		destinoDatos.setDeletedBy(origenDatos.getDeletedBy());
		destinoDatos.setUpdatedAt(origenDatos.getUpdatedAt());
		destinoDatos.setUpdatedBy(origenDatos.getUpdatedBy());
		destinoDatos.setCorreo(origenDatos.getCorreo());
		destinoDatos.setTel1(origenDatos.getTel1());
		destinoDatos.setTel2(origenDatos.getTel2());
	}

	@Override
	public String myName() {
		// Falls back to an empty string so a contact without an email yields "" rather than null.
		return getCorreo() == null ? "" : getCorreo();
	}
}
