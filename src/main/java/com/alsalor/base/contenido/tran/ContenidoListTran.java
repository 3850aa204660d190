package com.alsalor.base.contenido.tran;

import com.alsalor.base.contenido.entities.ContenidoList;
import com.alsalor.core.GenericTran;
import com.alsalor.core.extras.Op;

import java.util.LinkedList;
import java.util.List;

/**
 * A list of contents. In multipart requests each "FILE.&lt;field&gt;.contenidos" part fills the
 * first entry that has neither id nor content, so the JSON carries one placeholder per file.
 */
public class ContenidoListTran extends GenericTran<ContenidoList> {

    /**
     * Starts empty: ContenidoListCont and ContenidoTranReader iterate it without null checks.
     */
    private List<ContenidoTran> contenidos = new LinkedList<>();

    public ContenidoListTran() {
    }

    /**
     * CREATE returns a new list with the id and an empty contenidos list, which
     * ContenidoListCont.create fills. Other ops return the entity loaded into getMe() unchanged;
     * ContenidoListCont.update rebuilds its contents.
     */
    @Override
    public ContenidoList build(Op op) {
        ContenidoList res;
        if (Op.CREATE.equals(op)) {
            res = new ContenidoList();
            res.setId(getId());
            res.setContenidos(new LinkedList<>());
            setMe(res);
        } else {
            res = getMe();
        }
        return res;
    }

    public List<ContenidoTran> getContenidos() {
        return contenidos;
    }

    public void setContenidos(List<ContenidoTran> contenidos) {
        this.contenidos = contenidos;
    }

}
