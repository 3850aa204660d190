/*
 * Carries the result of an import: the count of imported rows and one ErrorImportar per failed
 * row.
 */
package com.alsalor.core.extras;

import com.alsalor.core.ex.ErrorImportar;

import java.util.LinkedList;
import java.util.List;

/**
 * Result of an import: how many rows were imported and the rows that failed.
 */
public class ResponseImportar {

    private int registrosImportados;
    private List<ErrorImportar> errores = new LinkedList<>();

    public ResponseImportar() {
    }

    public ResponseImportar(Integer registrosImportados, List<ErrorImportar> errores) {
        // The constructor turns null arguments into 0 and an empty list, so after it getErrores is
        // not null; setErrores stores whatever it is given.
        this.registrosImportados = registrosImportados == null ? 0 : registrosImportados;
        this.errores = errores == null ? new LinkedList<>() : errores;
    }

    public int getRegistrosImportados() {
        return registrosImportados;
    }

    public void setRegistrosImportados(int registrosImportados) {
        this.registrosImportados = registrosImportados;
    }

    public List<ErrorImportar> getErrores() {
        return errores;
    }

    public void setErrores(List<ErrorImportar> errores) {
        this.errores = errores;
    }
}
