/*
 * Stand-in of the host program: it does the host's part and no more. It loads the settings and the
 * components every plug-in declares, then runs one component as the host would: an action with a
 * request and a parent context, a generator (setup and generate) serialized as XML, or a public
 * call of a component. Results are given as text: XML for generators, JSON otherwise.
 */
package org.daltalia.runtime.host;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.avalon.framework.context.DefaultContext;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.acting.Action;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.background.BackgroundRequest;
import org.apache.cocoon.environment.impl.AbstractContext;
import org.apache.cocoon.generation.Generator;
import org.apache.cocoon.xml.ContentHandlerWrapper;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

import com.opensymphony.workflow.spi.Step;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;
import org.daltalia.cms.repository.ModifiableContent;
import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.cms.workflow.AbstractContentWorkflowComponent;
import org.daltalia.odf.workflow.CreateOdfContentFunction;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.workflow.AbstractWorkflowComponent;
import org.daltalia.plugins.workflow.Workflow;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.plugin.ComponentContainer;
import org.daltalia.runtime.util.I18nizableText;
import org.daltalia.runtime.util.parameter.Enumerator;

/**
 * The host: settings, components, and one run of a component.
 */
public class Host
{
    private static final ObjectMapper _MAPPER = new ObjectMapper().configure(SerializationConfig.Feature.INDENT_OUTPUT, true);

    private final ComponentContainer _container;

    /**
     * Start the host on a home folder. When the home has no settings and no settings file is named,
     * the sample settings are copied into it.
     * @param home the home folder
     * @throws Exception if the components cannot be declared
     */
    public Host(File home) throws Exception
    {
        System.setProperty(Config.HOME_PROPERTY, home.getPath());
        File config = Config.getConfigFile();
        if (!config.exists() && System.getProperty(Config.CONFIG_PROPERTY) == null)
        {
            home.mkdirs();
            try (InputStream sample = Host.class.getResourceAsStream("/config.properties"))
            {
                Files.copy(sample, config.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        DefaultContext context = new DefaultContext();
        context.put("environment-context", new AbstractContext()
        {
            // The host's Cocoon context: attributes, and messages to the host's log
            @Override
            public void log(String message)
            {
                LogFactory.getLog(Host.class).info(message);
            }

            @Override
            public void log(String message, Throwable throwable)
            {
                LogFactory.getLog(Host.class).error(message, throwable);
            }

            @Override
            @Deprecated
            public void log(Exception exception, String message)
            {
                log(message, exception);
            }
        });
        context.makeReadOnly();
        _container = new ComponentContainer(context);
        _container.start();
    }

    /**
     * Get the container of the components.
     * @return the container
     */
    public ComponentContainer getContainer()
    {
        return _container;
    }

    /**
     * Run one component.
     * @param role the role of the component
     * @param args its arguments: name=value (request parameter), --param name=value (sitemap
     *            parameter), --src SOURCE, --context JSON (parent context), --call METHOD [ARG...]
     * @return what the component gives, as text
     * @throws Exception if the component fails
     */
    public String run(String role, String... args) throws Exception
    {
        try
        {
            return _run(role, args);
        }
        finally
        {
            // As at the end of a request, what a component changed and did not save is dropped
            ((DaltaliaObjectResolver) _container.lookup(DaltaliaObjectResolver.ROLE)).getSession().refresh(false);
        }
    }

    private String _run(String role, String... args) throws Exception
    {
        Map<String, Object> requestParameters = new HashMap<>();
        Parameters sitemapParameters = new Parameters();
        Map<String, Object> objectModel = new HashMap<>();
        String src = null;
        for (int i = 0; i < args.length; i++)
        {
            switch (args[i])
            {
                case "--param":
                    String[] parameter = args[++i].split("=", 2);
                    sitemapParameters.setParameter(parameter[0], parameter[1]);
                    break;
                case "--src":
                    src = args[++i];
                    break;
                case "--context":
                    objectModel.put(ObjectModelHelper.PARENT_CONTEXT, _MAPPER.readValue(args[++i], Map.class));
                    break;
                case "--call":
                    return _call(_container.lookup(role), args[i + 1], List.of(args).subList(i + 2, args.length));
                default:
                    String[] requestParameter = args[i].split("=", 2);
                    Object previous = requestParameters.get(requestParameter[0]);
                    requestParameters.put(requestParameter[0], previous == null ? requestParameter[1] : _append(previous, requestParameter[1]));
            }
        }
        sitemapParameters.makeReadOnly();
        Request request = new BackgroundRequest(null, "", "", "", new HashMap<>(), requestParameters);
        objectModel.put(ObjectModelHelper.REQUEST_OBJECT, request);

        Object component = _container.lookup(role);
        if (component instanceof Generator)
        {
            return _generate((Generator) component, objectModel, src, sitemapParameters);
        }
        if (component instanceof Action)
        {
            Map<?, ?> result = ((Action) component).act(null, null, objectModel, src, sitemapParameters);
            Map<String, Object> output = new LinkedHashMap<>();
            output.put("result", result);
            Map<String, Object> attributes = new LinkedHashMap<>();
            for (Object name : java.util.Collections.list(request.getAttributeNames()))
            {
                attributes.put((String) name, request.getAttribute((String) name));
            }
            output.put("attributes", attributes);
            return toJson(output);
        }
        if (component instanceof Enumerator)
        {
            return toJson(src != null ? ((Enumerator) component).getEntry(src) : ((Enumerator) component).getEntries());
        }
        throw new IllegalArgumentException("The component " + role + " is no action, no generator and no enumerator: give --call METHOD");
    }

    /**
     * Stand in for the host's editing screens, to give the handlers contents to work on:
     * "create WORKFLOW TYPE TITLE [parent=ID] [action=N] [lang=CODE] [name=value...]" creates a
     * content through the workflow and sets its metadata, "set ID name=value..." sets metadata
     * (a value [a,b] is multiple, a name a/b is composite), "action ID ACTION" runs a workflow action.
     * @param args the command and its arguments
     * @return the id of the content, and its workflow step after an action
     * @throws Exception if the command fails
     */
    @SuppressWarnings("unchecked")
    public String content(String... args) throws Exception
    {
        DaltaliaObjectResolver resolver = (DaltaliaObjectResolver) _container.lookup(DaltaliaObjectResolver.ROLE);
        Workflow workflow = (Workflow) _container.lookup(Workflow.ROLE);
        Map<String, Object> inputs = new HashMap<>();
        inputs.put(AbstractWorkflowComponent.RESULT_MAP_KEY, new HashMap<String, Object>());
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = "create".equals(args[0]) ? 4 : "set".equals(args[0]) ? 2 : args.length; i < args.length; i++)
        {
            String[] value = args[i].split("=", 2);
            values.put(value[0], value[1]);
        }
        String id = args[1];
        switch (args[0])
        {
            case "create":
                inputs.put(CreateOdfContentFunction.CONTENT_NAME_KEY, args[3]);
                inputs.put(CreateOdfContentFunction.CONTENT_TITLE_KEY, args[3]);
                inputs.put(CreateOdfContentFunction.CONTENT_TYPE_KEY, args[2]);
                inputs.put(CreateOdfContentFunction.CONTENT_LANGUAGE_KEY, StringUtils.defaultString(values.remove("lang"), "fr"));
                inputs.put(CreateOdfContentFunction.PARENT_ID_KEY, values.remove("parent"));
                workflow.initialize(args[1], Integer.parseInt(StringUtils.defaultString(values.remove("action"), "1")), inputs);
                id = (String) ((Map<String, Object>) inputs.get(AbstractWorkflowComponent.RESULT_MAP_KEY)).get("contentId");
                // fall through: set the metadata
            case "set":
                ModifiableContent content = resolver.resolveById(id);
                for (Map.Entry<String, String> value : values.entrySet())
                {
                    if (value.getValue().startsWith("["))
                    {
                        content.getMetadataHolder().setMetadata(value.getKey(), (String[]) _MAPPER.readValue(value.getValue(), String[].class));
                    }
                    else
                    {
                        content.getMetadataHolder().setMetadata(value.getKey(), value.getValue());
                    }
                }
                content.saveChanges();
                return id;
            case "action":
                WorkflowAwareContent workflowContent = resolver.resolveById(id);
                inputs.put(AbstractContentWorkflowComponent.CONTENT_KEY, workflowContent);
                workflow.doAction(workflowContent.getWorkflowId(), Integer.parseInt(args[2]), inputs);
                return id + " step " + ((Step) workflow.getCurrentSteps(workflowContent.getWorkflowId()).get(0)).getStepId();
            default:
                throw new IllegalArgumentException("Unknown content command " + args[0]);
        }
    }

    private static String[] _append(Object previous, String value)
    {
        List<String> values = new ArrayList<>(previous instanceof String ? List.of((String) previous) : List.of((String[]) previous));
        values.add(value);
        return values.toArray(new String[0]);
    }

    private String _generate(Generator generator, Map<String, Object> objectModel, String src, Parameters parameters) throws Exception
    {
        StringWriter xml = new StringWriter();
        TransformerHandler serializer = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
        serializer.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
        serializer.getTransformer().setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        serializer.setResult(new StreamResult(xml));
        generator.setup(null, objectModel, src, parameters);
        generator.setConsumer(new ContentHandlerWrapper(serializer, serializer));
        generator.generate();
        return xml.toString();
    }

    private String _call(Object component, String methodName, List<String> args) throws Exception
    {
        for (Method method : component.getClass().getMethods())
        {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.size())
            {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++)
                {
                    values[i] = _MAPPER.convertValue(args.get(i).startsWith("{") || args.get(i).startsWith("[") ? _MAPPER.readValue(args.get(i), Object.class) : args.get(i),
                                                     method.getParameterTypes()[i]);
                }
                try
                {
                    return toJson(method.invoke(component, values));
                }
                catch (InvocationTargetException e)
                {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new NoSuchMethodException(component.getClass().getName() + "." + methodName + " with " + args.size() + " arguments");
    }

    /**
     * Write a value as JSON: maps, collections and arrays are walked, dates are written as
     * instants, repository objects as their id, other objects of the project through their getters,
     * the rest through their text.
     * @param value the value
     * @return its JSON text
     * @throws Exception if it cannot be written
     */
    public static String toJson(Object value) throws Exception
    {
        return _MAPPER.writeValueAsString(_plain(value));
    }

    private static Object _plain(Object value)
    {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean)
        {
            return value;
        }
        if (value instanceof Map)
        {
            Map<String, Object> plain = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> plain.put(String.valueOf(key), _plain(item)));
            return plain;
        }
        if (value instanceof Collection)
        {
            return ((Collection<?>) value).stream().map(Host::_plain).toList();
        }
        if (value instanceof Object[])
        {
            return _plain(List.of((Object[]) value));
        }
        if (value instanceof Date)
        {
            return ((Date) value).toInstant().toString();
        }
        if (value instanceof DaltaliaObject)
        {
            return ((DaltaliaObject) value).getId();
        }
        if (value instanceof Enum || value instanceof I18nizableText || !value.getClass().getName().startsWith("org.daltalia."))
        {
            return value.toString();
        }
        // A bean of the project: what its getters tell
        Map<String, Object> bean = new TreeMap<>();
        for (Method method : value.getClass().getMethods())
        {
            if (method.getParameterCount() == 0 && method.getDeclaringClass() != Object.class && method.getName().matches("(get|is|has)[A-Z].*"))
            {
                try
                {
                    bean.put(method.getName(), _plain(method.invoke(value)));
                }
                catch (ReflectiveOperationException e)
                {
                    bean.put(method.getName(), e.toString());
                }
            }
        }
        return bean;
    }
}
