/*
 * Generic tran base for contenido types; it adds nothing to GenericTran.
 */
package com.alsalor.base.contenido.tran;

import com.alsalor.core.GenericTran;
import com.alsalor.core.PersistableEntity;

public class GenericContenidoTran<T extends PersistableEntity> extends GenericTran<T> {

	public GenericContenidoTran() {
	}

}
