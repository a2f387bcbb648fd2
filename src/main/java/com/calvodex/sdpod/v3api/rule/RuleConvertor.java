package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

/**
 * Turns one condition of a rule into a query criteria (the entity handlers' EntityCriteriaRuleConvertor does it
 * over their fields and tables).
 */
public interface RuleConvertor {

    Criteria getCriteria(ConditionalOperator condition) throws Exception;
}
