/*
 * Table row holding one run's log text, keyed by the run ID; id has no GeneratedValue, so the
 * caller must set it before insert.
 */
package system.entity;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * 任务执行日志内容，id为运行ID
 */
@Data
@Table(name = "sys_task_detail")
public class SysTaskDetail implements Serializable {

    @Id
    @ApiModelProperty("运行ID")
    private String id;

    @Column(name = "detail")
    @ApiModelProperty("日志内容")
    private String detail;

    private static final long serialVersionUID = 1L;
}
