/*
 * Stored definition of a scheduled job in sys_task_job: what runs (actuator), when it runs
 * (schedule, start and expire times), with which JSON parameters, and where it may run
 * (environment and host). The database fills id on insert, and the tests read it back from the add
 * API's response. All dates use one pattern for both JSON and form binding, so a value like
 * 2024-01-01T08:00:00+0800 is accepted either way.
 */
package system.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

import system.task.defined.TaskInstruction;
import system.task.defined.TaskStatus;

/**
 * 任务计划
 */
@Data
@Table(name = "sys_task_job")
public class SysTaskJob implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @ApiModelProperty("ID")
    private Long id;

    @Column(name = "name")
    @ApiModelProperty("任务名称")
    private String name;

    @Column(name = "group_name")
    @ApiModelProperty("任务组")
    private String groupName;

    /**
     * The tests use INTERVAL:1 and INTERVAL:60, where the number is the seconds between firings.
     */
    @Column(name = "schedule")
    @ApiModelProperty("触发规则：CRON:表达式 / INTERVAL:秒数 / CRON表达式")
    private String schedule;

    /**
     * The prefix selects the kind of executor; the tests use forms such as CLASS:<class name>,
     * BEAN:EmptyTask, EXEC:<command> and GET:/POST:<url>.
     */
    @Column(name = "actuator")
    @ApiModelProperty("执行器：CLASS:/BEAN:/EXEC:/GET:/POST:")
    private String actuator;

    @Column(name = "param")
    @ApiModelProperty("参数(JSON)")
    private String param;

    @Column(name = "status")
    @ApiModelProperty("状态：启用/停用")
    private TaskStatus status;

    @Column(name = "instruction")
    @ApiModelProperty("错过触发时的指令")
    private TaskInstruction instruction;

    @Column(name = "start_time")
    @ApiModelProperty("开始时间")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    private Date startTime;

    @Column(name = "expire_time")
    @ApiModelProperty("过期时间")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    private Date expireTime;

    @Column(name = "env_name")
    @ApiModelProperty("运行环境，-或空为任意")
    private String envName;

    /**
     * In the tests, a scheduled firing on a host or environment that does not match is vetoed and
     * recorded as ABNORMAL, while a run started by hand still goes ahead.
     */
    @Column(name = "hostname")
    @ApiModelProperty("运行主机，-或空为任意")
    private String hostname;

    @Column(name = "create_time")
    @ApiModelProperty("创建时间")
    @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    @DateTimeFormat(pattern = "yyyy-MM-dd'T'HH:mm:ssZ")
    private Date createTime;

    private static final long serialVersionUID = 1L;
}
