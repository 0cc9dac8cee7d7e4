package com.tandbergtv.watchpoint.pmm;

import com.tandbergtv.watchpoint.pmm.entities.Title;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/** Stand-in for the outside title store's service: saves master titles. */
@Stateless
public class TitleStore {
    @PersistenceContext
    private EntityManager em;

    public Title save(Title title) {
        if (title.getId() != 0) {
            return em.merge(title);
        }
        em.persist(title);
        return title;
    }
}
