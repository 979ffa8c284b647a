// Stand-in for the gateway's API, not the gateway's own code: only the members this project calls.
package io.gravitee.el;

import io.reactivex.rxjava3.core.Maybe;

import lombok.Getter;

import org.springframework.expression.ExpressionParser;
import org.springframework.expression.ParserContext;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * Spring Expression templates: each {...} is evaluated, the text around it is kept, and a null
 * result completes empty.
 */
public class TemplateEngine {

    private static final ParserContext TEMPLATE = new TemplateParserContext("{", "}");
    private final ExpressionParser parser = new SpelExpressionParser();

    @Getter
    private final StandardEvaluationContext templateContext = new StandardEvaluationContext();

    public <T> Maybe<T> eval(String expression, Class<T> clazz) {
        return Maybe.fromCallable(() -> parser.parseExpression(expression, TEMPLATE).getValue(templateContext, clazz));
    }
}
