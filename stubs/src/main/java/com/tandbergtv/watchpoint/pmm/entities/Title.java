package com.tandbergtv.watchpoint.pmm.entities;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.*;

/** Stand-in for the outside title store's title entity: a name and its metadata fields. */
@Entity
public class Title {
    @Id
    @GeneratedValue
    private long id;

    private String name;

    @ElementCollection(fetch = FetchType.EAGER)
    private Map<String, String> metadata = new HashMap<>();

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }
}
