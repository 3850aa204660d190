/*
 * JPA entity with an ordered list of Contenido items and a portadaId value, plus the audit fields
 * it inherits from AuditableEntity.
 */
package com.alsalor.base.contenido.entities;

import com.alsalor.core.AuditableEntity;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;

@Entity
@EntityInfo(name = "lista de contenidos", namePlural = "listas de contenidos", gender = Gender.FEMALE)
public class ContenidoList extends AuditableEntity {

  @OneToMany
  @OrderColumn(name = "index"  )
  private List<Contenido> contenidos;
  private Long portadaId;

  public ContenidoList() {
  }

  public List<Contenido> getContenidos() {
    return contenidos;
  }

  public void setContenidos(List<Contenido> contenidos) {
    this.contenidos = contenidos;
  }

  public Long getPortadaId() {
    return portadaId;
  }

  public void setPortadaId(Long portadaId) {
    this.portadaId = portadaId;
  }

  @Override
  public String myName() {
    // The class name is followed directly by the id: id 7 gives ContenidoList7, and a null id
    // gives ContenidoListnull.
    return "ContenidoList" + getId();
  }

}
