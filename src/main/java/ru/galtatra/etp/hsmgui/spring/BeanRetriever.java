package ru.galtatra.etp.hsmgui.spring;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 *  Класс для получения бинов
 */
@Deprecated
public class BeanRetriever implements ApplicationContextAware {
    private ApplicationContext applicationContext;
    private static BeanRetriever retriever;

    /** {@inheritDoc} */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // The static reference always points at the instance Spring configured last; any later
        // context calling this method replaces it.
        retriever = this;
        this.applicationContext = applicationContext;
    }

    /**
     * Метод возвращает бин по его имени
     * @param beanName имя запрашиваемого бина
     * @return - если бин с таким именем существует - возврщает Object
     */
    public static Object getBean(String beanName) {
        if (retriever == null)
            retriever = new BeanRetriever();

        // Works only after Spring has called setApplicationContext on a registered instance of
        // this class.
        return retriever.applicationContext.getBean(beanName);
    }
}
