/*
 * Container-managed stateless bean for Pais, the top of the address hierarchy, that creates,
 * updates and removes countries and switches them between enabled and disabled. Writes go through
 * assign, then validate, then the transfer object's build; create only persists and logs, while
 * update merges and then calls DireccionCont.updateDireccion. Enabling and disabling are handed to
 * LogicalRemoveCont, as required by the LogicalRemoveOverride contract this bean implements.
 */
package com.alsalor.base.direccion.cont;

import com.alsalor.base.direccion.entities.Pais;
import com.alsalor.base.direccion.tran.PaisTran;
import com.alsalor.core.GenericContTran;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.LogicalRemoveCont;
import com.alsalor.core.logicalremove.LogicalRemoveOverride;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.methodname.MethodName;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.Query;

@Stateless
@LocalBean
public class PaisCont extends GenericContTran<Pais, PaisTran> implements LogicalRemoveOverride<Pais> {

    private static Logger logger = Logger.getLogger(PaisCont.class.getName());

    @EJB
    LogicalRemoveCont logicalRemoveCont;
    
    @EJB
    DireccionCont direccionCont;

    @Override
    @MethodName(name = "PAIS_ADD")
    public Pais create(PaisTran tran) throws Exception {
        // assign has no CREATE branch, because a country has no parent id to resolve.
        assign(tran, Op.CREATE);
        validate(tran, Op.CREATE);
        Pais pais = tran.build(Op.CREATE);
        em.persist(pais);
        logger.log(Level.INFO, "PAIS_ADD executed");
        return pais;
    }

    @Override
    @MethodName(name = "PAIS_UPD")
    public Pais update(PaisTran tran) throws Exception {
        assign(tran, Op.UPDATE);
        validate(tran, Op.UPDATE);
        Pais pais = tran.build(Op.UPDATE);
        em.merge(pais);
        direccionCont.updateDireccion();
        return pais;
    }

    @Override
    @MethodName(name = "PAIS_REM")
    public Pais remove(RemoveTran tran) throws Exception {
        Pais pais = findEx(tran.getId());
        // Deletes only when the provincias collection is present and empty; a null collection
        // falls to the else branch and raises the same Ex as a non-empty one.
        if (pais.getProvincias() != null && pais.getProvincias().isEmpty()) {
            em.remove(pais);
        } else {
            throw new Ex("El país tiene provincias asociadas.");
        }
        return pais;
    }

    @MethodName(name = "PAIS_DIS")
    @Override
    public Pais disable(Pais entity) throws Exception {
        // Delegates to LogicalRemoveCont's native disable and returns the same instance that was
        // passed in.
        logicalRemoveCont.disableNative(entity);
        return entity;
    }

    @MethodName(name = "PAIS_ENA")
    @Override
    public Pais enable(Pais entity) throws Exception {
        logicalRemoveCont.enableNative(entity);
        return entity;
    }

    /**
     * Only UPDATE does work here, loading the stored country so validate can compare the old name
     * with the new one.
     */
    private void assign(PaisTran tran, Op op) throws Exception {
        if (op == Op.UPDATE) {
            Pais pais = findEx(tran.getId());
            tran.setMe(pais);
        }
    }

    private void validate(PaisTran tran, Op op) throws Exception {
        emptyExGen(tran.getNombre(), "nombre");
        // Names longer than 255 characters are rejected, and the message carries a %d placeholder
        // for that limit.
        maxLength(tran.getNombre(), 255, "El nombre del país no puede ser superior a %d caracteres");
        if (op == Op.UPDATE) {
            // The duplicate check runs only when the name changed, so re-saving Chile as Chile
            // skips both queries; equals compares exactly, so a change in letter case alone still
            // triggers it.
            if (!tran.getMe().getNombre().equals(tran.getNombre())) {
                if (countPais(tran.getNombre()) > 0) {
                    Pais pais = findPais(tran.getNombre());
                    existDisabledEx(pais);
                }
            }
        } else if (op == Op.CREATE) {
            Pais pais = findPais(tran.getNombre());
            existDisabledEx(pais);
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public long countPais(String nombre) throws Exception {
        Query q = em.createNamedQuery("Pais.count.nombre");
        q.setParameter("nombre", nombre);
        return (Long) q.getSingleResult();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Pais findPais(String nombre) throws Exception {
        Query q = em.createNamedQuery("Pais.find.nombre");
        q.setParameter("nombre", nombre);
        return (Pais) singleResult(q);
    }
}
