/*
 * Adds runtime scheduler state to a task job definition, so a single object can carry both the
 * stored configuration and its live status. It inherits every persisted job field from SysTaskJob
 * and adds the run status, remarks and a set of timestamps, each mapped to its own column. Every
 * Date field uses one pattern for both Jackson JSON and Spring request binding. equals and
 * hashCode first delegate to the parent and then fold in the added fields, so two instances match
 * only when both the inherited fields and the runtime fields agree.
 */
package system.task.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import framework.utils.JsonUtil;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;

import org.springframework.format.annotation.DateTimeFormat;

import system.entity.SysTaskJob;
import system.task.defined.TaskRunStatus;

/**
 * Element type returned by the controller's info and list endpoints, which show a job together
 * with its current scheduler state.
 */
public class SysTaskRunning extends SysTaskJob {

    /**
     * Holds a TaskRunStatus enum value rather than free text, so only that enum's constants can be
     * stored or bound here.
     */
    @Column(name = "run_status")
    @ApiModelProperty("执行状态：加载/停止/运行中/异常")
    private TaskRunStatus runStatus;

    @Column(name = "run_remarks")
    @ApiModelProperty("运行描述")
    private String runRemarks;

    @Column(name = "run_time_start")
    @ApiModelProperty("最后运行开始时间")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    private Date runTimeStart;

    @Column(name = "run_time_end")
    @ApiModelProperty("最后运行结束时间")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    private Date runTimeEnd;

    @Column(name = "next_time")
    @ApiModelProperty("下次触发时间")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    private Date nextTime;

    @Column(name = "prev_time")
    @ApiModelProperty("下次触发时间")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    private Date prevTime;

    @Column(name = "sche_time")
    @ApiModelProperty("下次触发时间")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    private Date scheTime;

    @Column(name = "load_time")
    @ApiModelProperty("最后装载时间")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    private Date loadTime;

    /**
     * Fixed serialization id, kept constant across field changes.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        // Renders the whole object as JSON through JsonUtil, inherited fields included, and passes
        // true as JsonUtil's option flag.
        return JsonUtil.toJsonString(this, true);
    }

    public TaskRunStatus getRunStatus() {
        return this.runStatus;
    }

    public String getRunRemarks() {
        return this.runRemarks;
    }

    public Date getRunTimeStart() {
        return this.runTimeStart;
    }

    public Date getRunTimeEnd() {
        return this.runTimeEnd;
    }

    public Date getNextTime() {
        return this.nextTime;
    }

    public Date getPrevTime() {
        return this.prevTime;
    }

    public Date getScheTime() {
        return this.scheTime;
    }

    public Date getLoadTime() {
        return this.loadTime;
    }

    public void setRunStatus(TaskRunStatus runStatus) {
        this.runStatus = runStatus;
    }

    public void setRunRemarks(String runRemarks) {
        this.runRemarks = runRemarks;
    }

    /**
     * Repeats the field's pattern on the setter so JSON input read through the setter must use the
     * same format that output uses.
     */
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    public void setRunTimeStart(Date runTimeStart) {
        this.runTimeStart = runTimeStart;
    }

    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    public void setRunTimeEnd(Date runTimeEnd) {
        this.runTimeEnd = runTimeEnd;
    }

    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    public void setNextTime(Date nextTime) {
        this.nextTime = nextTime;
    }

    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    public void setPrevTime(Date prevTime) {
        this.prevTime = prevTime;
    }

    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    public void setScheTime(Date scheTime) {
        this.scheTime = scheTime;
    }

    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    public void setLoadTime(Date loadTime) {
        this.loadTime = loadTime;
    }

    @Override
    public boolean equals(final Object o) {
        // Checks run in a fixed order: identity first, then type, then the symmetric canEqual
        // test, then the parent's fields, then each added field.
        if (o == this) return true;
        if (!(o instanceof SysTaskRunning)) return false;
        final SysTaskRunning other = (SysTaskRunning) o;
        // Asking the other object's canEqual keeps equality symmetric, because a subclass that
        // narrows canEqual will refuse to equal a plain SysTaskRunning.
        if (!other.canEqual(this)) return false;
        // Inherited job fields are compared before the runtime fields; any difference there ends
        // the check early.
        if (!super.equals(o)) return false;
        final Object this$runStatus = this.getRunStatus();
        final Object other$runStatus = other.getRunStatus();
        // Null-safe comparison: two nulls count as equal, and null against a non-null value counts
        // as unequal.
        if (this$runStatus == null ? other$runStatus != null : !this$runStatus.equals(other$runStatus)) return false;
        final Object this$runRemarks = this.getRunRemarks();
        final Object other$runRemarks = other.getRunRemarks();
        if (this$runRemarks == null ? other$runRemarks != null : !this$runRemarks.equals(other$runRemarks)) return false;
        final Object this$runTimeStart = this.getRunTimeStart();
        final Object other$runTimeStart = other.getRunTimeStart();
        if (this$runTimeStart == null ? other$runTimeStart != null : !this$runTimeStart.equals(other$runTimeStart)) return false;
        final Object this$runTimeEnd = this.getRunTimeEnd();
        final Object other$runTimeEnd = other.getRunTimeEnd();
        if (this$runTimeEnd == null ? other$runTimeEnd != null : !this$runTimeEnd.equals(other$runTimeEnd)) return false;
        final Object this$nextTime = this.getNextTime();
        final Object other$nextTime = other.getNextTime();
        if (this$nextTime == null ? other$nextTime != null : !this$nextTime.equals(other$nextTime)) return false;
        final Object this$prevTime = this.getPrevTime();
        final Object other$prevTime = other.getPrevTime();
        if (this$prevTime == null ? other$prevTime != null : !this$prevTime.equals(other$prevTime)) return false;
        final Object this$scheTime = this.getScheTime();
        final Object other$scheTime = other.getScheTime();
        if (this$scheTime == null ? other$scheTime != null : !this$scheTime.equals(other$scheTime)) return false;
        final Object this$loadTime = this.getLoadTime();
        final Object other$loadTime = other.getLoadTime();
        if (this$loadTime == null ? other$loadTime != null : !this$loadTime.equals(other$loadTime)) return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        // Accepts any SysTaskRunning, subclasses included; a subclass overrides this to exclude
        // its parent.
        return other instanceof SysTaskRunning;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as result*59 plus its hash, or plus 43 when it is null. Example:
        // with a parent hash of 0 and null runStatus and runRemarks, the value goes 0*59+43=43,
        // then 43*59+43=2580. Overflow wraps silently under int arithmetic.
        final int PRIME = 59;
        int result = super.hashCode();
        final Object $runStatus = this.getRunStatus();
        result = result * PRIME + ($runStatus == null ? 43 : $runStatus.hashCode());
        final Object $runRemarks = this.getRunRemarks();
        result = result * PRIME + ($runRemarks == null ? 43 : $runRemarks.hashCode());
        final Object $runTimeStart = this.getRunTimeStart();
        result = result * PRIME + ($runTimeStart == null ? 43 : $runTimeStart.hashCode());
        final Object $runTimeEnd = this.getRunTimeEnd();
        result = result * PRIME + ($runTimeEnd == null ? 43 : $runTimeEnd.hashCode());
        final Object $nextTime = this.getNextTime();
        result = result * PRIME + ($nextTime == null ? 43 : $nextTime.hashCode());
        final Object $prevTime = this.getPrevTime();
        result = result * PRIME + ($prevTime == null ? 43 : $prevTime.hashCode());
        final Object $scheTime = this.getScheTime();
        result = result * PRIME + ($scheTime == null ? 43 : $scheTime.hashCode());
        final Object $loadTime = this.getLoadTime();
        result = result * PRIME + ($loadTime == null ? 43 : $loadTime.hashCode());
        return result;
    }
}
