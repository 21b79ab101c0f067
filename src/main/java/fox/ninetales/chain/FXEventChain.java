/*
 * Runs posted tasks one at a time. Each task moves the chain forward by calling fire, which passes
 * its arguments to the next queued task. When fire finds the queue empty, the wait callbacks run
 * with those arguments and the chain returns to Free. reject and throwEx clear the queue and
 * switch to Reject or Exception; after that, posts are dropped and later fires run only the wait
 * callbacks or the exception callbacks. The state is kept in plain fields with no locking.
 */
package fox.ninetales.chain;

import java.util.ArrayList;
import java.util.List;

public class FXEventChain {

    /**
     * Busy means a task is in progress and new tasks only queue. Free means the next post runs at
     * once. Reject and Exception are terminal until reset.
     */
    enum Status{
        Busy,Free,Reject,Exception,
    }

    private List<FXChainTask> chain;
    private Object[] args;
    private Status status;
    private Object[] exArgs;
    private List<FXChainTask> waitFns;
    private List<FXChainTask> exceptionFns;


    public FXEventChain(){
        this.chain = new ArrayList<>();
        this.status = Status.Free;
        this.waitFns = new ArrayList<>();
        this.exceptionFns = new ArrayList<>();
    }

    /**
     * Example: with A and B queued, fire(x) runs A with x. A must call fire(y) itself for B to run
     * with y. B's own fire(z) then finds the queue empty, passes z to each waiter and sets the
     * chain to Free.
     */
    public FXEventChain fire(Object... params) {
        this.args = params;
        //当状态为exception时，处理所有的异常回调
        if(this.status == Status.Exception){
            while (exceptionFns.size() > 0) {
                FXChainTask fn = exceptionFns.remove(0);
                fn.run(this,this.exArgs);
            }
            return this;
        }

        //当状态为reject时，处理所有的wait回调
        if(this.status == Status.Reject) {
            while (waitFns.size() > 0) {
                FXChainTask fn = waitFns.remove(0);
                fn.run(this,this.args);
            }
            return this;
        }

        //当没有流程时，处理所有的wait回调，并置为空闲
        if (chain.size() == 0) {
            while (waitFns.size() > 0) {
                FXChainTask fn = waitFns.remove(0);
                fn.run(this,this.args);
            }
            this.status = Status.Free;
            return this;
        }

        //置为busy，执行下一个流程
        this.status = Status.Busy;

        if (chain.size() > 0) {
            FXChainTask task = chain.remove(0);
            try{
                // If the task throws, the exception goes to throwEx, so the remaining queued tasks
                // are discarded and the exception callbacks receive it.
                task.run(this, this.args);
            } catch (Exception ex) {
                this.throwEx(ex);
            }
        }
        return this;
    }

    /**
     * 打断流程顺序执行
     */
    public FXEventChain reject(Object... params) {
        // The status is Busy while the callbacks run, so a post, wait or exception call made
        // inside one of them only queues instead of re-entering fire.
        this.status = Status.Busy;
        this.args = params;
        this.chain = new ArrayList<>();
        while (this.waitFns.size() > 0) {
            FXChainTask fn = waitFns.remove(0);
            fn.run(this, this.args);
        }
        this.status = Status.Reject;
        return this;
    }

    /**
     * 抛出异常，并且停止流程
     */
    public FXEventChain throwEx(Object... params) {
        // The params are kept in exArgs, so exception callbacks registered later still receive
        // them. Wait callbacks are not run on this path.
        this.status = Status.Busy;
        this.exArgs = params;
        this.chain = new ArrayList<>();
        while (this.exceptionFns.size() > 0) {
            FXChainTask fn = exceptionFns.remove(0);
            fn.run(this,this.exArgs);
        }
        this.status = Status.Exception;
        return this;
    }

    /**
     * 重置所有状态
     */
    public FXEventChain reset(Object... params) {
        // Unlike reject, this ends in Free, so posts run again. The params become the arguments
        // the next posted task receives.
        this.status = Status.Busy;
        this.args = params;
        this.chain = new ArrayList<>();
        while (this.waitFns.size() > 0) {
            FXChainTask fn = waitFns.remove(0);
            fn.run(this, this.args);
        }
        this.status = Status.Free;
        return this;
    }

    /**
     * 添加流程任务
     */
    public FXEventChain post(FXChainTask task) {
        //1.如果当前状态处于拦截状态，拒绝执行
        if(this.status == Status.Reject || this.status == Status.Exception){
            return this;
        }

        // The task is queued even in Free, because fire only takes tasks from the queue. In Free,
        // the fire call below runs it at once with the last arguments. In Busy, it waits until an
        // earlier task calls fire.
        this.chain.add(task);
        //2.如果当前状态处于忙碌，等待
        if(this.status == Status.Busy){
            return this;
        }
        //3.如果当前状态处于空闲，直接执行
        this.fire(this.args);
        return this;
    }

    /**
     * 等待状态结束
     */
    public FXEventChain wait(FXChainTask task) {
        // In Free with nothing queued, the fire call runs this waiter straight away with the last
        // arguments. In Reject, fire's Reject branch also runs it at once.
        this.waitFns.add(task);
        //2.如果当前状态处于忙碌，等待
        if(this.status == Status.Busy){
            return this;
        }
        //3.如果当前状态处于空闲，直接执行
        this.fire(this.args);
        return this;
    }

    /**
     * 捕获异常
     */
    public FXEventChain exception(FXChainTask task){
        // In Exception, the fire call runs this callback immediately with the stored exArgs. In
        // Free it stays registered until a later throwEx.
        this.exceptionFns.add(task);
        //2.如果当前状态处于忙碌，等待
        if(this.status == Status.Busy){
            return this;
        }
        //3.如果当前状态处于空闲，直接执行
        this.fire(this.args);
        return this;
    }

    public boolean isFinish(){
        // Busy and Exception both count as unfinished.
        if(this.status == Status.Reject){
            return true;
        }else if(status == Status.Free && chain.size() == 0){
            return true;
        }
        return false;
    }

}
