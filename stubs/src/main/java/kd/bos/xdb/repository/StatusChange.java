/*
 * Part of the host stand-in's sharding repositories: the status changes of a sharding task, of its
 * per-shard progress and of its split tasks, each to one status from the statuses it allows.
 */
package kd.bos.xdb.repository;

import java.util.Arrays;

import kd.bos.xdb.enums.ShardTaskStatusEnum;

enum StatusChange {
    RETRY(ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.EXECUTING, ShardTaskStatusEnum.PAUSE,
        ShardTaskStatusEnum.FAILED),
    PAUSE(ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.EXECUTING),
    CONTINUE(ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.PAUSE),
    TERMINATE(ShardTaskStatusEnum.TERMINATED, ShardTaskStatusEnum.UNEXECUTED, ShardTaskStatusEnum.EXECUTING,
        ShardTaskStatusEnum.PAUSE, ShardTaskStatusEnum.FAILED);

    final String to;
    final String[] from;

    StatusChange(ShardTaskStatusEnum to, ShardTaskStatusEnum... from) {
        this.to = to.getKey();
        this.from = Arrays.stream(from).map(ShardTaskStatusEnum::getKey).toArray(String[]::new);
    }
}
