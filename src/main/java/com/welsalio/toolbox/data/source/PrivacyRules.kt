/*
 * Blocks a fixed list of telemetry domains used by Xiaomi system components, in one of two ways:
 * by generating a systemless hosts module under /data/adb/modules, or by merging rules into
 * AdGuard Home's user_rules and restarting it. Both ways build their output from GROUPS, in list
 * order. Every file and process step goes through RootExecutor and returns a Result or a status
 * object. The first domain in GROUPS serves as a marker that tells whether the AdGuard rules are
 * already applied, so GROUPS must not be empty.
 */
package com.welsalio.toolbox.data.source

import com.welsalio.toolbox.root.RootExecutor
import com.welsalio.toolbox.root.SuResult

/**
 * 小米系统组件上报域名的拦截规则。
 *
 * 两种拦截方式：
 *   1. AdGuard Home —— 写 /data/adb/adguardhome/data/AdGuardHome.yaml 的 user_rules。
 *   2. systemless hosts 模块。
 */
object PrivacyRules {

    /** 规则组：同一来源的一批域名，UI 上按组展示 */
    data class Group(val title: String, val source: String, val rules: List<Rule>)
    /**
     * One domain to block, with a human-readable reason for the UI.
     */
    data class Rule(val domain: String, val reason: String)

    /**
     * Order matters: hostsContent and adguardRules follow it, and the first domain here acts as
     * the "already applied" marker in aghStatus and installAgh.
     */
    val GROUPS: List<Group> = listOf(
        Group(
            "HyperOS 采集服务",
            "com.mobiletools.systemhelper（无图标后台 agent）",
            listOf(
                Rule("dm.wo.com.cn", "联通设备管理上报"),
            )
        ),
        Group(
            "系统安全组件",
            "com.miui.guardprovider（病毒引擎 + 设备上报）",
            listOf(
                Rule("api.sec.miui.com", "安全组件上报接口（含 imei/uuid）"),
                Rule("push-service.sec.miui.com", "安全组件推送下发"),
                Rule("detection-aigc.engine.miui.com", "AIGC 内容检测上报"),
                Rule("virus-engine.sec.miui.com", "病毒库更新（拦了会失去查毒能力）"),
                Rule("flash.sec.miui.com", "安全组件配置下发"),
            )
        ),
    )

    /** 扁平化全部规则 */
    fun getAllRules(): List<Rule> = GROUPS.flatMap { it.rules }

    /**
     * Domains in GROUPS order. With the data below, the first element is "dm.wo.com.cn".
     */
    fun getDomains(): List<String> = getAllRules().map { it.domain }

    // ------------------------------------------------------------------
    // systemless hosts 方式
    // ------------------------------------------------------------------

    const val MODULE_ID = "toolbox_privacy_hosts"
    /**
     * Every hosts-module operation works inside this one directory, and revert deletes it whole.
     */
    private const val MODULE_DIR = "/data/adb/modules/$MODULE_ID"

    fun hostsContent(): String = buildString {
        append("127.0.0.1       localhost\n")
        append("::1             ip6-localhost\n")
        append("# ---- 由 工具箱 隐私拦截 生成（删除本段即恢复默认）----\n")
        for (g in GROUPS) {
            append("# ").append(g.title).append('\n')
            for (r in g.rules) {
                append("0.0.0.0 ").append(r.domain).append('\n')
                append(":: ").append(r.domain).append('\n')
            }
        }
    }

    /**
     * All fields default to false or null, so an Err result produces a status with only error set.
     */
    data class Status(val installed: Boolean = false, val enabled: Boolean = false, val error: String? = null)

    /**
     * The shell prints INSTALLED when the module directory exists, and DISABLED when a disable
     * flag file is also present. Enabled means installed and not disabled.
     */
    suspend fun status(): Status {
        val r = RootExecutor.execute(
            "if [ -d '$MODULE_DIR' ]; then echo INSTALLED; [ -f '$MODULE_DIR/disable' ] && echo DISABLED; fi; " +
                "grep -c 'toolbox_privacy' '$MODULE_DIR/system/etc/hosts' 2>/dev/null || true"
        )
        return when (r) {
            is SuResult.Ok -> Status(
                installed = r.stdout.contains("INSTALLED"),
                enabled = r.stdout.contains("INSTALLED") && !r.stdout.contains("DISABLED"),
            )
            is SuResult.Err -> Status(error = r.message)
        }
    }

    /**
     * The trailing "; true" makes the mkdir/chmod chain exit 0, so the Ok check mostly confirms
     * the root shell ran. Deleting the disable file re-enables a module that was turned off
     * earlier.
     */
    suspend fun install(): Result<String> {
        val sh = """
            mkdir -p '$MODULE_DIR/system/etc' && rm -f '$MODULE_DIR/disable' && chmod 755 '$MODULE_DIR' '$MODULE_DIR/system' '$MODULE_DIR/system/etc' 2>/dev/null; true
        """.trimIndent()
        val r = RootExecutor.execute(sh)
        if (r !is SuResult.Ok) return Result.failure(IllegalStateException("创建模块目录失败"))
        // The files are written in order: module.prop, then hosts, then post-fs-data.sh. The first
        // write that fails returns early and leaves the earlier files in place.
        val wProp = RootExecutor.writeFile(
            "$MODULE_DIR/module.prop",
            "id=$MODULE_ID\nname=工具箱 · 隐私拦截\nversion=v1\nversionCode=1\n" +
                "author=Toolbox\ndescription=拦截 HyperOS 采集服务与系统安全组件的上报域名（systemless hosts）"
        )
        if (wProp !is SuResult.Ok) return Result.failure(IllegalStateException("写入 module.prop 失败"))
        val wHosts = RootExecutor.writeFile("$MODULE_DIR/system/etc/hosts", hostsContent())
        if (wHosts !is SuResult.Ok) return Result.failure(IllegalStateException("写入 hosts 失败"))
        val wScript = RootExecutor.writeFile("$MODULE_DIR/post-fs-data.sh", "#!/system/bin/sh\n# hosts 需要 644，否则解析器读不了\nchmod 644 /system/etc/hosts 2>/dev/null")
        if (wScript !is SuResult.Ok) return Result.failure(IllegalStateException("写入脚本失败"))
        // The result of this chmod is ignored, and success is reported regardless.
        RootExecutor.execute("chmod 755 '$MODULE_DIR/post-fs-data.sh' 2>/dev/null; true")
        return Result.success("已生成模块，重启后生效")
    }

    suspend fun revert(): Result<String> {
        // The echo makes the command produce output even when the directory is already gone.
        val r = RootExecutor.execute("rm -rf '$MODULE_DIR'; echo ok")
        return when (r) {
            is SuResult.Ok -> Result.success("已卸载 hosts 模块")
            is SuResult.Err -> Result.failure(IllegalStateException(r.message))
        }
    }

    // ------------------------------------------------------------------
    // AdGuard Home 方式
    // ------------------------------------------------------------------

    private const val AGH_YAML = "/data/adb/adguardhome/data/AdGuardHome.yaml"
    private const val AGH_BACKUP = "$AGH_YAML.bak_toolbox"
    /**
     * restartAgh reads the running process id from this file and then deletes it.
     */
    private const val AGH_PID = "/storage/emulated/0/AdguardHome/adguardhome.pid"
    private const val AGH_START = "/data/adb/modules/adguardhome/scripts/start.sh"

    /** 生成 AdGuard 规则文本（||domain^ 同时匹配子域） */
    fun adguardRules(): String = buildString {
        // Lines starting with "!" are comments in AdGuard filter syntax.
        append("! 由 工具箱 隐私拦截 生成\n")
        for (g in GROUPS) {
            append("! ").append(g.title).append(" —— ").append(g.source).append('\n')
            for (r in g.rules) append("||").append(r.domain).append("^\n")
        }
    }

    data class AghStatus(val installed: Boolean = false, val applied: Boolean = false, val error: String? = null)

    /** AGH 是否已装、且本组规则是否已写入配置 */
    suspend fun aghStatus(): AghStatus {
        val r = RootExecutor.execute(
            "test -f '$AGH_YAML' && echo YES; true"
        )
        /**
         * Here r is not Ok, so the safe cast picks up the message only when it is an Err.
         */
        if (r !is SuResult.Ok) return AghStatus(error = (r as? SuResult.Err)?.message)
        val installed = r.stdout.contains("YES")
        if (!installed) return AghStatus(installed = false, applied = false)
        /**
         * If the config exists but cannot be read, AdGuard Home is reported as installed but not
         * applied.
         */
        val cfg = RootExecutor.readFile(AGH_YAML) as? SuResult.Ok ?: return AghStatus(installed = true)
        /**
         * Only the first domain is checked; with the current data that is "||dm.wo.com.cn^".
         */
        val applied = cfg.stdout.contains("||${getDomains().first()}^")
        return AghStatus(installed = true, applied = applied)
    }

    /**
     * 把规则合并进 AdGuard Home 的 user_rules，并重启生效。
     * 会先备份原配置到 .bak_toolbox，再做插入式改写（保留其余行不动，避免破坏 YAML）。
     */
    suspend fun installAgh(): Result<String> {
        val cfg = RootExecutor.readFile(AGH_YAML) as? SuResult.Ok
            ?: return Result.failure(IllegalStateException("读取 AdGuardHome.yaml 失败"))
        val lines = cfg.stdout.lines().toMutableList()

        // 找到 user_rules: 行（匹配时忽略前导空白）
        var idx = -1
        for (i in lines.indices) {
            // Matching uses trimmed text, so an indented user_rules: key is also found.
            if (lines[i].trim().startsWith("user_rules:")) { idx = i; break }
        }
        if (idx < 0) return Result.failure(IllegalStateException("配置里没有 user_rules 段"))

        // 收集 user_rules: 下已有的条目（"  - " 或 4 空格缩进），遇到空行或其他行停止；本工具的域名不保留
        val existing = mutableListOf<String>()
        var afterIdx = idx + 1
        while (afterIdx < lines.size) {
            val l = lines[afterIdx]
            // Collection stops at the first line that is neither a "  - " item nor indented by
            // four spaces, and also at the first blank line.
            if (!l.startsWith("  - ") && !l.startsWith("    ") && !l.isBlank()) break
            if (l.isBlank()) break
            // 去掉列表前缀和单引号，并还原单引号内转义的 ''
            val content = l.trim().removePrefix("- ").trim().trim('\'').replace("''", "'")
            // Any existing rule that contains one of our domains is dropped, for example
            // "@@||api.sec.miui.com^" as well as "||api.sec.miui.com^". Running this again
            // therefore never duplicates our entries.
            if (content.isNotEmpty() && getDomains().none { content.contains(it) }) {
                existing.add(content)
            }
            afterIdx++
        }

        // Kept rules are re-quoted with ' doubled, as YAML single-quoted scalars require, and our
        // rules come after them.
        val mine = existing.map { "  - '${it.replace("'", "''")}'" } +
            getDomains().map { "  - '||${it}^'" }

        // 重建：user_rules 行 + 合并后的条目 + 原来的尾部
        val merged = mutableListOf<String>().apply {
            add("user_rules:")
            addAll(mine)
        } + lines.subList(afterIdx, lines.size)

        // 备份当前配置；已含本组规则（重复写入）时保留原有备份，免得被改过的配置覆盖
        if (!cfg.stdout.contains("||${getDomains().first()}^") &&
            RootExecutor.execute("cp -f '$AGH_YAML' '$AGH_BACKUP'") !is SuResult.Ok
        ) return Result.failure(IllegalStateException("备份 AdGuardHome.yaml 失败"))

        // Lines before user_rules, then the rebuilt section, then everything from the first line
        // that stopped the scan.
        val newContent = (lines.subList(0, idx) + merged).joinToString("\n")
        val wrote = RootExecutor.writeFile(AGH_YAML, newContent)
        if (wrote !is SuResult.Ok) return Result.failure(IllegalStateException("写入 AdGuardHome.yaml 失败"))

        // 重启 AGH 生效（杀进程 → 执行启动脚本）
        restartAgh()
        return Result.success("已写入 AdGuardHome 并重启，立即生效")
    }

    /** 从备份还原 AdGuardHome.yaml 并重启 */
    suspend fun revertAgh(): Result<String> {
        // Each step is chained with &&, so OK is printed only when the backup exists and the copy
        // succeeded. The stdout check therefore covers the case where RootExecutor still returns
        // Ok after the chain fails.
        val bak = RootExecutor.execute("test -f '$AGH_BACKUP' && cp -f '$AGH_BACKUP' '$AGH_YAML' && echo OK")
        if (bak !is SuResult.Ok || !bak.stdout.contains("OK"))
            return Result.failure(IllegalStateException("没有找到备份，无法还原"))
        restartAgh()
        return Result.success("已还原 AdGuardHome 配置并重启")
    }

    /**
     * The exit status is ignored: the kill, the sleep and the start script all run, and the
     * command always ends with true.
     */
    private suspend fun restartAgh() {
        RootExecutor.execute(
            "kill \$(cat '$AGH_PID' 2>/dev/null) 2>/dev/null; rm -f '$AGH_PID'; sleep 1; sh '$AGH_START' >/dev/null 2>&1; true"
        )
    }
}
