/*
 * Runs MJYService.syncTeacherStatus on a schedule, only when the spel.scheduling property is set.
 * It logs the start and end of each run and logs any exception instead of letting it propagate.
 */
package com.syvono.minjiaoyuan.schedule;

import com.syvono.minjiaoyuan.service.MJYService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * 定时任务 模块
 */
@Configuration
@EnableScheduling
@ConditionalOnProperty(name = "spel.scheduling") //用于启动定时任务控制
public class MJYScheduleTask {
    private static final Logger log = LoggerFactory.getLogger(MJYScheduleTask.class);
    @Autowired private MJYService mjyService;

    /**
     * Fires every five minutes from 06:00 through 23:55 each day: second 0, minutes 0/5, hours
     * 6-23.
     */
    @Scheduled(cron = "0 0/5 6-23 * * ?")
    public void Time_Period_1() {
        try {
            log.info("###### [MJY]同步教师档案开始 [已邀请] ######");

            mjyService.syncTeacherStatus();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // Sits after the catch, so the end marker is logged even when the sync fails.
        log.info("###### [MJY]同步教师档案结束 [已邀请] ######");
    }
}
