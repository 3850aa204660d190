/*
 * JPA entity in table espacio_usado that records the storage limits and usage for one User: a
 * per-file maximum, a total maximum, the amount used and a capacidadTotal value. The named query
 * EspacioUsado.find.user selects the rows linked to the user bound as :user.
 */
package com.alsalor.base.contenido.entities;

import com.alsalor.base.security.entities.User;
import com.alsalor.core.AuditableEntity;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "espacio_usado")
@EntityInfo(name = "espacio usado", namePlural = "espacios usados", gender = Gender.MALE)
@NamedQueries({
        // This matches on the user association, not on the separate userId column, so callers must
        // bind a User entity to :user.
        @NamedQuery(name = "EspacioUsado.find.user", query = "Select e FROM EspacioUsado as e WHERE e.user=:user  ")
})
public class EspacioUsado extends AuditableEntity {

  @OneToOne
  private User user;

  // userId and userName are plain columns kept apart from the user association; nothing here keeps
  // them in step with it.
  private Long userId;

  private String userName;

  /**
   * Capacidad máxima por archivo.
   */
  private Long capacidadArchivoMax;
  /**
   * Capacidad total máxima de todos los archivos.
   */
  private Long capacidadTotalMax;
  /**
   * Capacidad total usada.
   */
  private Long capacidadUsada;
  private Long capacidadTotal;

  public EspacioUsado() {
  }

  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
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

  public Long getUserId() {
    return userId;
  }

  public void setUserId(Long userId) {
    this.userId = userId;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  @Override
  public String myName() {
    // The label is built from the associated user's toString(); with no user set, this throws
    // NullPointerException.
    return "Capacidad de " + user.toString();
  }

}
