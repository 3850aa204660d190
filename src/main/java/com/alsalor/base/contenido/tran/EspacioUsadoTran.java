package com.alsalor.base.contenido.tran;

import com.alsalor.base.contenido.entities.EspacioUsado;
import com.alsalor.base.security.entities.User;
import com.alsalor.core.GenericTran;
import com.alsalor.core.extras.Op;

/**
 * Carries a user's storage limits and usage onto an existing EspacioUsado.
 */
public class EspacioUsadoTran extends GenericTran<EspacioUsado> {

	private Long userId;

	/**
	 * Tamaño máximo que puede tener individualmente cada archivo que sube el
	 * usuario
	 */
	private Long capacidadArchivoMax;

	/**
	 * Tamaño máximo para la suma de los tamaños de todos los archivos del
	 * usuario
	 */
	private Long capacidadTotalMax;

	/**
	 * Suma de los tamaños de todos los archivos subidos por el usuario
	 */
	private Long capacidadUsada;

	private Long capacidadTotal;

	/**
	 * Transient, so it is left out of serialization and a deserialized tran arrives with it null.
	 * build copies it only when set, so the entity keeps its user otherwise.
	 */
	private transient User _user;

	/**
	 * Copies every field but the user, nulls included, onto the entity from getMe. A field left
	 * unset clears the stored value. userId is not used here.
	 */
	public EspacioUsado build(Op op) {
		EspacioUsado retorno = getMe();
		retorno.setCapacidadArchivoMax(capacidadArchivoMax);
		retorno.setCapacidadTotalMax(capacidadTotalMax);
		retorno.setCapacidadUsada(capacidadUsada);
		retorno.setCapacidadTotal(capacidadTotal);
		if (_user != null) {
			retorno.setUser(_user);
		}
		return retorno;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getCapacidadArchivoMax() {
		return capacidadArchivoMax;
	}

	public void setCapacidadArchivoMax(Long capacidadArchivoMax) {
		this.capacidadArchivoMax = capacidadArchivoMax;
	}

	public Long getCapacidadTotalMax() {
		return capacidadTotalMax;
	}

	public void setCapacidadTotalMax(Long capacidadTotalMax) {
		this.capacidadTotalMax = capacidadTotalMax;
	}

	public Long getCapacidadUsada() {
		return capacidadUsada;
	}

	public void setCapacidadUsada(Long capacidadUsada) {
		this.capacidadUsada = capacidadUsada;
	}

	public Long getCapacidadTotal() {
		return capacidadTotal;
	}

	public void setCapacidadTotal(Long capacidadTotal) {
		this.capacidadTotal = capacidadTotal;
	}

}
