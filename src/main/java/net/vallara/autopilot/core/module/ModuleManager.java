/*
 * Base registry that owns the services and cached modules of one process side. init asks
 * ModuleClassMapper for this side's classes, builds eager modules, then builds services level by
 * level, and parks lazy classes until findService or findModule creates them on first lookup. Each
 * successfully initialised service is stored first and then handed to TaskExecutor for onReady.
 * destroy releases modules and services and clears the initialised flag so that init can load
 * again. Subclasses choose the side through isRemote and add a step after loading through
 * onLoaded.
 */
package net.vallara.autopilot.core.module;

import android.content.Context;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import autopilot.api.annotation.service.ServiceLevel;
import net.vallara.autopilot.core.TaskExecutor;
import net.vallara.autopilot.utils.AssertionReporter;

public abstract class ModuleManager implements ModuleRegistry {

    protected abstract boolean isRemote();

    protected abstract boolean onLoaded();

    protected Context getContext() {
        return context;
    }

    protected ModuleRegistry getParent() {
        return registry;
    }

    private Context context;
    private ModuleRegistry registry;
    private ModuleName name;

    private boolean initialized = false;

    /**
     * Lazy service classes waiting for their first lookup; an entry is removed only once its
     * instance initialises, and built instances live in services.
     */
    private Map<String, Class<? extends Service>> serviceClasses = new ConcurrentHashMap<>();
    private Map<String, Service> services = new ConcurrentHashMap<>();

    /**
     * Modules use the same pair: modules holds live instances, and moduleClasses holds the classes
     * still deferred.
     */
    private Map<String, CachedModule> modules = new ConcurrentHashMap<>();
    private Map<String, Class<? extends CachedModule>> moduleClasses = new ConcurrentHashMap<>();


    @Override
    public void init(Context context, ModuleName name, ModuleRegistry registry) {
        // Cheap early exit before taking the lock; the check is repeated inside the synchronized
        // block so that two concurrent callers load only once.
        if (initialized) {
            return;
        }
        this.context = context;
        this.name = name;
        this.registry = registry;

        synchronized (this) {
            if (initialized) {
                return;
            }
            // An instantiation exception stops loading at that point and is reported. In a release
            // build onLoaded still runs and the manager is still marked initialized.
            try {
                // Modules come first, so CachedModule instances exist before any service's onInit
                // runs; services then go from LEVEL_S to LEVEL_LAZY in a fixed order, so the
                // services of earlier levels are registered before later ones initialise.
                loadModules(false);
                loadModules(true);

                loadServices(ServiceLevel.LEVEL_S);
                loadServices(ServiceLevel.LEVEL_A);
                loadServices(ServiceLevel.LEVEL_B);
                loadServices(ServiceLevel.LEVEL_C);
                loadServices(ServiceLevel.LEVEL_D);
                loadServices(ServiceLevel.LEVEL_E);
                loadServices(ServiceLevel.LEVEL_LAZY);
            } catch (InstantiationException | IllegalAccessException e) {
                AssertionReporter.reportAssertionWithHint(context, "module loading failed!", e);
            }
            onLoaded();

            initialized = true;
        }
    }

    protected <T extends Service> T findService(final Class<T> clazz) {
        String name = clazz.getName();
        // Fast path without the lock for already built or never-deferred services; the second
        // containsKey inside the lock keeps two threads from creating the same lazy service twice.
        if (serviceClasses.containsKey(name)) {
            synchronized (this) {
                if (serviceClasses.containsKey(name)) {
                    try {
                        final Service service = serviceClasses.get(name).newInstance();
                        // If init fails, the class stays in serviceClasses, so each later lookup
                        // retries, reports again and returns null.
                        if (service.init(context, this.name, this)) {
                            // The instance is stored and its class entry dropped before onReady is
                            // handed to TaskExecutor, so lookups already see the service when
                            // onReady runs.
                            services.put(name, service);
                            serviceClasses.remove(name);
                            TaskExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    service.onReady();
                                }
                            });
                        } else {
                            AssertionReporter.reportAssertionWithHint(context, clazz.getSimpleName() + " init failed!");
                        }
                    } catch (InstantiationException | IllegalAccessException e) {
                        AssertionReporter.reportAssertionWithHint(context, clazz.getSimpleName() + " init failed!", e);
                    }
                }
            }
        }
        // The cast relies on each entry having been stored under the name of its own key class; a
        // class that was never mapped yields null.
        return (T) services.get(name);
    }

    protected <T extends CachedModule> T findModule(Class<T> clazz) {
        String name = clazz.getName();
        if (moduleClasses.containsKey(name)) {
            synchronized (this) {
                if (moduleClasses.containsKey(name)) {
                    try {
                        CachedModule module = moduleClasses.get(name).newInstance();
                        // Modules receive no registry, only the context and the manager's name.
                        if (module.init(context, this.name)) {
                            modules.put(name, module);
                            moduleClasses.remove(name);
                        } else {
                            AssertionReporter.reportAssertionWithHint(context, clazz.getSimpleName() + " init failed!");
                        }
                    } catch (InstantiationException | IllegalAccessException e) {
                        AssertionReporter.reportAssertionWithHint(context, clazz.getSimpleName() + " init failed!", e);
                    }
                }
            }
        }
        return (T) modules.get(name);
    }

    @Override
    public void destroy() {
        synchronized (this) {
            if (!initialized) {
                return;
            }

            // Modules are cleared before services get onDestroy, and both instance maps are
            // emptied; deferred class entries stay as they are.
            for (CachedModule module : modules.values()) {
                module.clear();
            }
            modules.clear();

            for (Service service : services.values()) {
                service.onDestroy();
            }
            services.clear();

            initialized = false;
        }

    }


    private void loadServices(ServiceLevel level) throws InstantiationException, IllegalAccessException {
        Map<String, Class> classes = ModuleClassMapper.getServiceClasses(isRemote(), level);
        Iterator<Map.Entry<String, Class>> it = classes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Class> entry = it.next();
            final Class<?> cls = entry.getValue();
            if (!Service.class.isAssignableFrom(cls)) {
                continue;
            }

            // Lazy services are only instantiated on their first lookup
            if (level != ServiceLevel.LEVEL_LAZY) {
                // newInstance needs an accessible no-argument constructor; a failure throws out of
                // init's try block and stops loading of the remaining services and all later
                // levels.
                final Service service = (Service) cls.newInstance();
                if (service.init(context, name, this)) {
                    services.put(entry.getKey(), service);
                    TaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            service.onReady();
                        }
                    });
                } else {
                    AssertionReporter.reportAssertionWithHint(context, cls.getSimpleName() + " init failed!");
                }
            } else {
                //noinspection unchecked
                serviceClasses.put(entry.getKey(), (Class<? extends Service>) cls);
            }
        }
    }

    /**
     * isDynamic is passed as the mapper's isLazy flag; eager modules are built and stored here,
     * while lazy ones are parked in moduleClasses for findModule.
     */
    private void loadModules(boolean isDynamic) throws InstantiationException, IllegalAccessException {
        Map<String, Class> classes = ModuleClassMapper.getModuleClasses(isRemote(), isDynamic);
        Iterator<Map.Entry<String, Class>> it = classes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Class> entry = it.next();
            final Class<?> cls = entry.getValue();
            if (!CachedModule.class.isAssignableFrom(cls)) {
                continue;
            }

            if (!isDynamic) {
                CachedModule service = (CachedModule) cls.newInstance();
                if (service.init(context, this.name)) {
                    modules.put(entry.getKey(), service);
                } else {
                    AssertionReporter.reportAssertionWithHint(context, cls.getSimpleName() + " init failed!");
                }
            } else {
                //noinspection unchecked
                moduleClasses.put(entry.getKey(), (Class<? extends CachedModule>) cls);
            }
        }
    }

}
