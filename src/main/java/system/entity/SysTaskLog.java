/*
 * One run of a job, stored in sys_task_log: it copies the job's name, actuator, schedule and
 * parameters at run time and adds timing, outcome, the place it ran and where its output went. The
 * test helpers look up runs by name, so the job name links a job to its records.
 */
package system.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

import system.task.defined.TaskRunStatus;

/**
 * 任务执行记录，id为运行ID
 */
@Data
@Table(name = "sys_task_log")
public class SysTaskLog implements Serializable {

    /**
     * Not generated here: the run ID is set by the caller, and the tests see 32 lowercase hex
     * characters.
     */
    @Id
    @ApiModelProperty("运行ID")
    private String id;

    @Column(name = "task_id")
    @ApiModelProperty("任务ID")
    private Long taskId;

    @Column(name = "name")
    @ApiModelProperty("任务名称")
    private String name;

    @Column(name = "create_time")
    @ApiModelProperty("创建时间")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    private Date createTime;

    @Column(name = "actuator")
    @ApiModelProperty("执行器")
    private String actuator;

    @Column(name = "schedule")
    @ApiModelProperty("触发规则")
    private String schedule;

    @Column(name = "param")
    @ApiModelProperty("参数(JSON)")
    private String param;

    @Column(name = "run_time_start")
    @ApiModelProperty("运行开始时间")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    private Date runTimeStart;

    @Column(name = "run_time_end")
    @ApiModelProperty("运行结束时间")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    private Date runTimeEnd;

    /**
     * The tests see SUCCESS, ABNORMAL or FAILED; a vetoed or misfired firing is stored as ABNORMAL
     * with an explanation in runRemarks.
     */
    @Column(name = "run_status")
    @ApiModelProperty("执行状态")
    private TaskRunStatus runStatus;

    @Column(name = "run_remarks")
    @ApiModelProperty("运行描述")
    private String runRemarks;

    @Column(name = "run_env_name")
    @ApiModelProperty("运行环境")
    private String runEnvName;

    @Column(name = "run_hostname")
    @ApiModelProperty("运行主机")
    private String runHostname;

    @Column(name = "log_path")
    @ApiModelProperty("日志位置：file:// storage:// db://")
    private String logPath;

    private static final long serialVersionUID = 1L;
}
