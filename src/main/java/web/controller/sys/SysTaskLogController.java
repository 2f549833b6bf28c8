package web.controller.sys;

import com.github.pagehelper.PageInfo;

import framework.storage.FileStorage;
import framework.utils.CharsetUtil;
import framework.vo.ResultInfo;
import framework.vo.ResultList;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import system.entity.SysTaskDetail;
import system.entity.SysTaskLog;
import system.service.sys.SysTaskDetailService;
import system.service.sys.SysTaskLogService;
import system.task.config.TaskConfig;
import system.task.utils.TaskUtil;

@RestController
@RequestMapping("/sys/task/log")
@Api(tags = "任务计划")
public class SysTaskLogController {

    @Autowired
    private SysTaskLogService sysTaskLogService;
    
    @Autowired
    private SysTaskDetailService sysTaskDetailService;
    
    @Autowired
    private FileStorage fileStorage;

    @Autowired
    private TaskConfig taskConfig;

    @ApiOperation("添加任务执行记录")
    @PostMapping("/add")
    public ResultInfo<String> add(@ModelAttribute SysTaskLog param) {
        // The server stamps the creation time, overwriting any createTime the client bound into
        // param.
        Date now = new Date();
        param.setCreateTime(now);
        this.sysTaskLogService.add(param);
        // The id is read back from param after the service call, so the response carries whatever
        // id the record holds at that point.
        return new ResultInfo<>(param.getId());
    }

    @ApiOperation("删除任务执行记录")
    @PostMapping("/del")
    public ResultInfo<Integer> del(@RequestParam("ids") List<String> ids) {
        Integer deleted = this.sysTaskLogService.deleteByIds(ids);
        return new ResultInfo<>(deleted);
    }

    @ApiOperation("更新任务执行记录")
    @PostMapping("/edit")
    public ResultInfo<Integer> edit(@ModelAttribute SysTaskLog param) {
        Integer updated = this.sysTaskLogService.update(param);
        return new ResultInfo<>(updated);
    }

    @ApiOperation("查看任务执行记录")
    @GetMapping("/info")
    public ResultInfo<SysTaskLog> info(@RequestParam("id") String id) {
        SysTaskLog info = this.sysTaskLogService.loadById(id);
        TaskUtil.cleanLogMaxTime(info);
        return new ResultInfo<>(info);
    }

    @ApiOperation("任务执行记录列表")
    @GetMapping("/list")
    public ResultList<SysTaskLog> list(SysTaskLog param,@RequestParam(value="pageIndex",defaultValue="1") Integer pageIndex,
            @RequestParam(value="pageSize",defaultValue="10") Integer pageSize) {
        // With no paging parameters the first page of ten records is returned.
        PageInfo<SysTaskLog> info = this.sysTaskLogService.list(param, pageIndex, pageSize);
        TaskUtil.cleanLogMaxTime(info.getList());
        return new ResultList<>(info);
    }
    
    @ApiOperation("查看任务执行日志")
    @GetMapping("/view")
    public void view(@RequestParam("id") String id,@RequestParam(value="down",required=false) String down,HttpServletResponse response) throws IOException {
        SysTaskLog info = this.sysTaskLogService.loadById(id);
        // The content type and encoding are set before any branch writes, so the not-found and
        // error messages are also sent as UTF-8 plain text.
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        if(info == null){
            response.getWriter().write("Not found task "+ id + " logs");
            return;
        }
        // Only a down value of exactly "1" turns the response into a download; for id 42 the
        // attachment is named 42.log, URL-encoded with the system charset.
        if("1".equals(down)){
            String filename = id + ".log";
            response.setHeader("Content-Disposition", "attachment; filename=\"" + URLEncoder.encode(filename, CharsetUtil.getSystemCharset()) + "\"");
        }
        String logPath = info.getLogPath();
        // A null, empty or whitespace-only logPath yields the text NoLog.
        if(!StringUtils.hasText(logPath)){
            response.getWriter().write("NoLog");
        }else if(logPath.startsWith("file://") && inside(logPath.substring("file://".length()), this.taskConfig.getLogPath())){
            String filePath = logPath.substring("file://".length()).replace("\\", "/");
            try(FileInputStream stream = new FileInputStream(filePath)) {
                // The file's bytes are decoded as UTF-8 while copying into the response writer.
                IOUtils.copy(stream, response.getWriter(),"UTF-8");
            }
        }else if(logPath.startsWith("storage://") && inside(logPath.substring("storage://".length()), this.taskConfig.getStorePath())){
            String storagePath = logPath.substring("storage://".length()).replace("\\", "/");
            try(InputStream stream=this.fileStorage.getStream(storagePath)) {
                IOUtils.copy(stream, response.getWriter(),"UTF-8");
            }
        }else if(logPath.startsWith("db://")){
            String runId = logPath.substring("db://".length());
            SysTaskDetail detail = this.sysTaskDetailService.loadById(runId);
            if(detail == null){
                response.getWriter().write("Not found task "+ id + " logs");
                return;
            }
            response.getWriter().write(detail.getDetail());
        }else{
            response.getWriter().write("Log path invalid, Not open "+logPath);
        }
    }

    // 日志只从所设目录(log-path / store-path)中读取
    private static boolean inside(String path, String folder) {
        // Both paths are made absolute and normalized, so ".." segments resolve before
        // Path.startsWith compares whole name elements. With folder /logs, /logs/../etc/x becomes
        // /etc/x and is rejected, and /logs2/a is rejected because logs2 is not logs. A null or
        // blank folder rejects every path.
        return StringUtils.hasText(folder) && Paths.get(path.replace("\\", "/")).toAbsolutePath().normalize().startsWith(Paths.get(folder).toAbsolutePath().normalize());
    }

}
