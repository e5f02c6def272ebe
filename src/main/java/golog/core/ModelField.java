/*
 * Builds a field definition by parsing a description string into keyword flags, related-model
 * entries, an optional context alias and at most one conversion function looked up by name. of
 * does the work: it keeps the raw description, cuts off any explanation after the first "//", then
 * reads each word-with-optional-parameter token and routes it to a keyword, a relation, the
 * context alias or addConvertor. The keyword and relation sets end as immutable copies, and the
 * protected setters leave changes to this package and subclasses.
 */
package golog.core;

import com.google.common.collect.ImmutableSet;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ModelField {

    /**
     * Matches a word optionally followed by a parenthesised parameter; the lazy match ends the
     * parameter at the first ')', so a parameter cannot itself contain ')'.
     */
    private static final Pattern DESCRIPTION = Pattern.compile("(\\w+)(\\((.+?)\\))?");

    private String name;
    private String explain;
    /**
     * Holds the description exactly as passed to of, including any "//" explanation that explain
     * also carries.
     */
    private String desc;
    private Set<FieldDescKeyword> keywords;
    private Set<Insensitive> relations;
    private TypedFunction<Object,?> convertor;
    private String contextAlias;
    private String convertorName;

    /**
     * Throws on a blank name or on any malformed token. Example: desc "relation(Order) context(o)
     * // owner" gives explain "owner", keywords {relation, context}, one relation built from
     * "Order" and contextAlias "o". A null, blank or lone "_" description yields empty sets and no
     * convertor.
     */
    public static ModelField of(String name, String desc, Map<String, ConvertorFunction> convertors) {
        if (StringUtils.isBlank(name)) throw new RuntimeException("字段名不能为空");
        ModelField ret = new ModelField();
        ret.setName(name);
        ret.setDesc(desc);
        Set<FieldDescKeyword> keywords = EnumSet.noneOf(FieldDescKeyword.class);
        Set<Insensitive> relations = new HashSet<>();
        if (StringUtils.isNotBlank(desc) && !desc.trim().equals("_")) {
            int commentIdx = desc.indexOf("//");
            if (commentIdx >= 0) {
                ret.setExplain(desc.substring(commentIdx + 2).trim());
                desc = desc.substring(0, commentIdx);
            }
            Matcher m = DESCRIPTION.matcher(desc);
            while (m.find()) {
                String keyword = m.group(1);
                String para = m.group(3);
                // A token with a parameter is a relation, the context alias or a convertor call;
                // any other word here, even another keyword's name, is treated as a convertor
                // name.
                if (StringUtils.isNotBlank(para)) {
                    if (FieldDescKeyword.relation.name().equals(keyword)) {
                        relations.add(Insensitive.ofField(para));
                        keywords.add(FieldDescKeyword.relation);
                    }
                    else if (FieldDescKeyword.context.name().equals(keyword)) {
                        // A field may have only one context alias, so a second context(...) token
                        // throws.
                        if (StringUtils.isNotBlank(ret.getContextAlias())) throw new RuntimeException(String.format("字段: %s 上的context重命名", name));
                        ret.setContextAlias(para);
                        keywords.add(FieldDescKeyword.context);
                    }
                    else {
                        ret.addConvertor(keyword, para, convertors);
                    }
                }
                else if ("_".equals(keyword)) {
                    continue;
                }
                else {
                    FieldDescKeyword fdk = FieldDescKeyword.of(keyword);
                    if (fdk != null) {
                        // relation is valid only with a model-name parameter, so the bare form
                        // throws instead of becoming a keyword.
                        if (FieldDescKeyword.relation.name().equals(keyword)) {
                            throw new RuntimeException(String.format("字段：%s 上的relation定义必须包含一个model名参数", name));
                        }
                        keywords.add(fdk);
                    }
                    else {
                        // A word that is not a keyword is taken as a convertor used without a
                        // parameter.
                        ret.addConvertor(keyword, null, convertors);
                    }
                }
            }
        }
        ret.setKeywords(ImmutableSet.copyOf(keywords));
        ret.setRelations(ImmutableSet.copyOf(relations));
        return ret;
    }

    /**
     * Resolves a convertor by name from the supplied map, which may be null. A missing name
     * throws, and so does a second convertor on the same field. With a parameter, only a
     * two-argument function is accepted, and its partialApplyStr result becomes the convertor.
     * Without one, only a one-argument function is accepted.
     */
    private void addConvertor(String convertorName, String convertorPara, Map<String, ConvertorFunction> convertors) {
        ConvertorFunction cf = convertors != null ? convertors.get(convertorName) : null;
        if (cf == null) throw new RuntimeException(String.format("字段：%s 上的转换函数 %s 未定义。", name, convertorName));
        if (this.convertorName != null) throw new RuntimeException(String.format("字段：%s 已经存在一个转换函数 %s，不能再次使用 %s。", name, this.convertorName, convertorName));
        this.convertorName = convertorName;
        if (convertorPara != null) {
            if (cf.getBiFunction() != null) {
                convertor = cf.getBiFunction().partialApplyStr(convertorPara);
            }
            else {
                throw new RuntimeException(String.format("字段：%s 上转换函数 %s 不支持带参数调用。", name, convertorName));
            }
        }
        else {
            if (cf.getFunction() != null) convertor = cf.getFunction();
            else throw new RuntimeException(String.format("字段：%s 上转换函数 %s 仅支持带参数调用。", name, convertorName));
        }
    }

    @Override
    public String toString() {
        return String.format("%s: %s", name, desc);
    }

    public String getName() {
        return name;
    }

    public String getExplain() {
        return explain;
    }

    public String getDesc() {
        return desc;
    }

    public Set<FieldDescKeyword> getKeywords() {
        return keywords;
    }

    public Set<Insensitive> getRelations() {
        return relations;
    }

    public TypedFunction<Object,?> getConvertor() {
        return convertor;
    }

    public String getContextAlias() {
        return contextAlias;
    }

    public String getConvertorName() {
        return convertorName;
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected void setExplain(String explain) {
        this.explain = explain;
    }

    protected void setDesc(String desc) {
        this.desc = desc;
    }

    protected void setKeywords(Set<FieldDescKeyword> keywords) {
        this.keywords = keywords;
    }

    protected void setRelations(Set<Insensitive> relations) {
        this.relations = relations;
    }

    protected void setConvertor(TypedFunction<Object,?> convertor) {
        this.convertor = convertor;
    }

    protected void setContextAlias(String contextAlias) {
        this.contextAlias = contextAlias;
    }

    protected void setConvertorName(String convertorName) {
        this.convertorName = convertorName;
    }

}
