/*
 * Stand-in for WebLogic's JNDI naming service and EJB container (the application server is not
 * available here). lookup(name) finds the session bean whose ejb-name is name in the
 * META-INF/ejb-jar.xml files on the class path and returns its home, a proxy of the <home>
 * interface; the home's create() makes the <ejb-class> (setSessionContext, ejbCreate) and returns
 * a proxy of the <remote> interface that calls the bean's method of the same name and parameter
 * types. The provider URL is not dialled.
 */
package weblogic.jndi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WLInitialContextFactory implements InitialContextFactory
{
    public Context getInitialContext(final Hashtable env) throws NamingException
    {
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return (Context) Proxy.newProxyInstance(loader, new Class[] { Context.class }, new InvocationHandler()
        {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
            {
                if (m.getName().equals("lookup"))
                    return lookup(loader, String.valueOf(args[0]));
                if (m.getName().equals("getEnvironment"))
                    return env;
                if (m.getName().equals("close"))
                    return null;
                if (m.getDeclaringClass() == Object.class)
                    return m.invoke(this, args);
                // Context methods other than lookup, getEnvironment, close and those of Object,
                // such as bind or list, throw OperationNotSupportedException in this stub, while
                // WebLogic's naming service supports them; close here releases nothing.
                throw new OperationNotSupportedException(m.getName());
            }
        });
    }

    private static String text(Element session, String tag)
    {
        NodeList nl = session.getElementsByTagName(tag);
        return (nl.getLength() == 0) ? null : nl.item(0).getTextContent().trim();
    }

    static Object lookup(ClassLoader loader, String name) throws NamingException
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            for (Enumeration e = loader.getResources("META-INF/ejb-jar.xml"); e.hasMoreElements();)
            {
                URL url = (URL) e.nextElement();
                NodeList beans = dbf.newDocumentBuilder().parse(url.openStream()).getElementsByTagName("session");
                for (int i = 0; i < beans.getLength(); i++)
                {
                    Element session = (Element) beans.item(i);
                    if (name.equals(text(session, "ejb-name")))
                        return home(loader.loadClass(text(session, "home")), loader.loadClass(text(session, "remote")),
                            loader.loadClass(text(session, "ejb-class")));
                }
            }
        }
        catch (Exception e)
        {
            NamingException ne = new NamingException("Cannot look up " + name + ": " + e);
            ne.setRootCause(e);
            throw ne;
        }
        throw new NameNotFoundException(name);
    }

    private static Object home(Class home, final Class remote, final Class beanClass)
    {
        return Proxy.newProxyInstance(home.getClassLoader(), new Class[] { home }, new InvocationHandler()
        {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
            {
                if (m.getDeclaringClass() == Object.class)
                    return m.invoke(this, args);
                if (!m.getName().equals("create"))
                    throw new RemoteException(m.getName() + " is not supported");
                final Object bean = beanClass.newInstance();
                // The bean gets a null SessionContext in this stub, whereas an EJB container
                // passes it a real one.
                beanClass.getMethod("setSessionContext", new Class[] { javax.ejb.SessionContext.class })
                    .invoke(bean, new Object[] { null });
                // The arguments given to create are ignored and the no-argument ejbCreate is
                // always called, unlike an EJB container, which calls the ejbCreate whose
                // parameters match the create that was called.
                beanClass.getMethod("ejbCreate", new Class[0]).invoke(bean, new Object[0]);
                return Proxy.newProxyInstance(remote.getClassLoader(), new Class[] { remote }, new InvocationHandler()
                {
                    public Object invoke(Object p, Method rm, Object[] rargs) throws Throwable
                    {
                        if (rm.getDeclaringClass() == Object.class)
                            return rm.invoke(this, rargs);
                        Method target;
                        try
                        {
                            target = beanClass.getMethod(rm.getName(), rm.getParameterTypes());
                        }
                        catch (NoSuchMethodException e)
                        {
                            throw new RemoteException(rm.getName() + " is not supported by " + beanClass.getName());
                        }
                        try
                        {
                            return target.invoke(bean, rargs);
                        }
                        catch (InvocationTargetException e)
                        {
                            throw e.getTargetException();
                        }
                    }
                });
            }
        });
    }
}
