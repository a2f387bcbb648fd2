package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.rule.ConditionalOperator;
import com.calvodex.sdpod.v3api.rule.RuleParserException;

/**
 * Checks each leaf condition of a rule while the rule is parsed.
 */
public interface RuleValidator {

    void validate(ConditionalOperator condition) throws RuleParserException;
}
