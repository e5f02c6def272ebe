/*
 * Base persisted record that gives each document a Mongo id and a creation time, both marked never
 * to be updated once written.
 */
package golog.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import mongor.FieldDesc;
import mongor.Rule;
import mongor.RuleRepeatHolder;
import mongor.RuleType;

import org.springframework.data.annotation.Id;

public abstract class BasePO {

    @FieldDesc(update = FieldDesc.When.NEVER)
    @Id
    private String mongoId;

    /**
     * createTimestamp is set when the object is constructed. The two rules bind the query fields
     * createTimeFrom and createTimeTo to it, and both formatters render it as yyyy-MM-dd HH:mm:ss,
     * for Jackson and for fastjson.
     */
    @RuleRepeatHolder({
            @Rule(field = "createTimeFrom", type = RuleType.LESS_OR_EQUALS),
            @Rule(field = "createTimeTo", type = RuleType.GREATER_OR_EQUALS),
    })
    @FieldDesc(update = FieldDesc.When.NEVER)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date createTimestamp = new Date();

    public String getMongoId() {
        return mongoId;
    }

    public void setMongoId(String mongoId) {
        this.mongoId = mongoId;
    }

    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(Date createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

}
