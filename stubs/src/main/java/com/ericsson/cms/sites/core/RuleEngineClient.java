package com.ericsson.cms.sites.core;

import com.tandbergtv.watchpoint.pmm.entities.Title;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.Singleton;

/**
 * Stand-in for the remote rule engine: rules are kept in memory, and a rule matches a title whose metadata field
 * holds the rule's value.
 */
@Singleton
public class RuleEngineClient {
    private final List<String[]> rules = new ArrayList<>();

    public void addRule(String field, String value, String siteName) {
        rules.add(new String[] {field, value, siteName});
    }

    /** The names of the sites whose rule matches the title's metadata. */
    public List<String> poll(Title title) {
        return rules.stream().filter(rule -> rule[1].equals(title.getMetadata().get(rule[0]))).map(rule -> rule[2])
                .collect(Collectors.toList());
    }
}
