/*
 * Creates, updates and removes Direccion rows and rebuilds their stored address text. Each write
 * runs assign, then validate, then the tran's build, and finally persists or merges the result.
 * assign loads the existing row on update and resolves the localidad through a Vert.x service. Two
 * asynchronous methods regenerate the address text, each in its own transaction.
 */
package com.alsalor.base.direccion.cont;

import ar.gob.misiones.direccion.localidad.Localidad;
import ar.gob.misiones.direccion.localidad.LocalidadRepo;

import com.alsalor.base.direccion.entities.Direccion;
import com.alsalor.base.direccion.tran.DireccionTran;
import com.alsalor.core.GenericContTran;
import com.alsalor.core.VertxUtil;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.methodname.MethodName;

import io.vertx.core.Future;

import java.util.List;
import java.util.logging.Logger;

import javax.ejb.Asynchronous;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.Query;

@LocalBean
@Stateless
public class DireccionCont extends GenericContTran<Direccion, DireccionTran> {

	private static Logger logger = Logger.getLogger(DireccionCont.class.getName());

	@Override
	@MethodName(name = "DIRECCION_ADD")
	public Direccion create(DireccionTran dt) throws Exception {
		assign(dt, Op.CREATE);

		validate(dt, Op.CREATE);

		Direccion direccion = dt.build(Op.CREATE);
		em.persist(direccion);
		return direccion;
	}

	@Override
	@MethodName(name = "DIRECCION_UPD")
	public Direccion update(DireccionTran dt) throws Exception {
		assign(dt, Op.UPDATE);

		validate(dt, Op.UPDATE);

		Direccion direccion = dt.build(Op.UPDATE);
		em.merge(direccion);
		return direccion;
	}

	@Override
	@MethodName(name = "DIRECCION_REM")
	public Direccion remove(RemoveTran removeTran) throws Exception {
		Direccion direccion = findEx(removeTran.getId());
		em.remove(direccion);
		return direccion;
	}

	/**
	 * Does nothing for a null or unset tran. On UPDATE it must run before build, because build
	 * edits the entity loaded here through setMe.
	 */
	private void assign(DireccionTran dt, Op op) throws Exception {
		if (dt == null || !dt.isSet()) {
			return;
		}

		if (op == Op.UPDATE) {
			dt.setMe(findEx(dt.getId()));
		}
		// A localidad id is looked up and waited on before build; an id with no match stops the
		// operation with an Ex that names the id.
		if (!isEmpty(dt.getLocalidadId())) {
			Future<Localidad> f = VertxUtil.getMs(LocalidadRepo.class).findId(dt.getLocalidadId());
			VertxUtil.wait(f);
			if (f.result() == null) {
				throw new Ex("No se encontró la localidad: " + dt.getLocalidadId());
			}
			dt.setLocalidad(f.result());
		}
	}

	public void validate(DireccionTran dt, Op op) throws Exception {
		if (dt == null || !dt.isSet()) {
			return;
		}
	}

	/**
	 * Runs asynchronously in a new transaction, rewriting the address text of every Direccion from
	 * its own fields and merging each row.
	 */
	@Asynchronous
	@MethodName(name = "DIRECCION_GENSTR")
	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void updateDireccion() {

		List<Direccion> direcciones = findAll();
		for (Direccion direccion : direcciones) {
			direccion.setDireccion(direccion.generateStringDireccion());
			em.merge(direccion);
		}

	}

	/**
	 * Does the same regeneration, limited to the rows returned by the named query
	 * Direccion.find.empty.
	 */
	@Asynchronous
	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public void updateEmptyDireccion() {

		List<Direccion> direcciones = findEmpty();
		for (Direccion direccion : direcciones) {
			direccion.setDireccion(direccion.generateStringDireccion());
			em.merge(direccion);
		}

	}

	public List<Direccion> findEmpty() {
		Query q = em.createNamedQuery("Direccion.find.empty");
		return q.getResultList();
	}

}
