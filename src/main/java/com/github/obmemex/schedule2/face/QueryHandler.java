/*
 * Wraps a JdbcDaoFace in a dynamic proxy. The proxy sends each call to the real DAO and retries it
 * while the failure message reports a missing ClickHouse table (code 60). invoke makes up to five
 * attempts with a two-second pause between them, and match judges the cause's message. Any other
 * failure ends the loop at once, and the DAO's own exception is rethrown.
 */
package com.github.obmemex.schedule2.face;

import com.github.obmemex.core.util.StringUtil;
import com.github.obmemex.jdbc.dao.JdbcDaoFace;
import com.github.obmemex.schedule2.listener.Executor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryHandler implements InvocationHandler {

    private JdbcDaoFace jdbcDaoFace;
    private Executor executor;

    private static final Logger logger = LoggerFactory.getLogger(QueryHandler.class);

    public QueryHandler(JdbcDaoFace jdbcDaoFace,Executor executor) {
        this.jdbcDaoFace = jdbcDaoFace;
        this.executor = executor;
    }

    @Override
    public Object invoke(Object proxy, Method method,
                         Object[] args) throws Throwable {
        long start = System.currentTimeMillis();
        Object returnValue = null;
        int size = 5;
        Throwable e1 = null;
        // e1 holds the last DAO failure and is cleared on success, so an earlier retried error is
        // never thrown once a later attempt works. With size 5, a table that never appears costs
        // five calls and five 2000 ms sleeps, the last one also taken before the loop ends. The
        // final cause is then thrown.
        for(int i=0;i<size;i++){
            try{
                returnValue = method.invoke(jdbcDaoFace, args);
                e1 = null;
                break;
            }catch (InvocationTargetException e){
                // the DAO's own exception, not the reflection wrapper, is matched and rethrown
                String message = StringUtil.valueOf(e.getCause().getMessage());
                e1 = e.getCause();
                // only a missing ClickHouse table is retried
                if(match(message)){
                    logger.info("重试 [{}]/[{}] {}",i,size,method.getName());
                    Thread.sleep(2000);
                }else{
                    break;
                }
            }
        }
        if(e1 != null){
            throw e1;
        }
        return returnValue;
    }
    String reg = "(ClickHouse exception, code: 60,).*(Table).*(doesn't exist)";

    /**
     * Uses find, not matches, so the pattern may sit anywhere in the message, but its three parts
     * must appear in this order.
     */
    public boolean match(String text){
        Pattern p = Pattern.compile(reg);
        Matcher m= p.matcher(text);
        boolean flag = m.find();
        logger.info("匹配结果 ---{}---",flag);
        return flag;
    }

    /**
     * The proxy implements only JdbcDaoFace and is defined in the target's class loader, and every
     * interface call on it goes through invoke.
     */
    public static JdbcDaoFace createJdbcDao(JdbcDaoFace jdbcDaoFace, Executor executor){
        QueryHandler queryHandler = new
                QueryHandler(jdbcDaoFace,executor);
        ClassLoader loader =jdbcDaoFace.getClass().getClassLoader();
        return (JdbcDaoFace) Proxy.newProxyInstance(loader,
                new Class[] { JdbcDaoFace.class }, queryHandler);

    }
}
