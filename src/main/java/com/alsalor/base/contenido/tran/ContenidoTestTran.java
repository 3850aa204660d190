/*
 * Carries the submitted values for a ContenidoTest and copies them onto the entity held by the
 * base class. build transfers only the name, and it transfers the id only when creating.
 */
package com.alsalor.base.contenido.tran;

import com.alsalor.base.contenido.entities.ContenidoTest;
import com.alsalor.core.extras.Op;

public class ContenidoTestTran extends GenericContenidoTran<ContenidoTest> {

	private String nombre;
	private ContenidoTran portada;
	private ContenidoListTran contenidos;

	@Override
	public ContenidoTest build(Op op) {
		ContenidoTest res = getMe();

		// On CREATE the tran's id is written onto the entity; on other operations the entity keeps
		// the id it already has.
		if (op == Op.CREATE) {
			res.setId(getId());
		}
		res.setNombre(nombre);

		return res;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public ContenidoTran getPortada() {
		return portada;
	}

	public void setPortada(ContenidoTran portada) {
		this.portada = portada;
	}

	public ContenidoListTran getContenidos() {
		return contenidos;
	}

	public void setContenidos(ContenidoListTran contenidos) {
		this.contenidos = contenidos;
	}

}
