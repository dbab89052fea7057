// Stand-in for the host (NeoForge FML): loads the mods on the class path. For each
// META-INF/neoforge.mods.toml it reads the mod id, finds the mod's @Mod class among the classes
// beside the file, constructs it with a fresh mod bus and a ModContainer, registers every
// @EventBusSubscriber class of that mod on the bus it names, and then posts the registration events:
// registries, payload handlers, and the contents of each creative tab. Mods load once per game.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModLoader.class);
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> TAB_CONTENTS = new LinkedHashMap<>();
    private static boolean loaded;

    private ModLoader() {
    }

    /** What the mods put in each creative tab. */
    public static Map<ResourceKey<CreativeModeTab>, List<ItemStack>> getTabContents() {
        return Collections.unmodifiableMap(TAB_CONTENTS);
    }

    public static synchronized void loadMods() {
        if (loaded) {
            return;
        }
        loaded = true;
        List<IEventBus> modBuses = new ArrayList<>();
        try {
            for (URL toml : Collections.list(ModLoader.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                modBuses.add(loadMod(toml));
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
        for (IEventBus modBus : modBuses) {
            // Posts one RegisterEvent per mod bus. NeoForge posts a separate RegisterEvent for
            // each registry.
            modBus.post(new RegisterEvent());
            modBus.post(new RegisterPayloadHandlersEvent());
        }
        // Tab contents are gathered once, at mod loading, for the tabs CreativeModeTabs lists.
        // NeoForge posts BuildCreativeModeTabContentsEvent when each tab's display items are
        // built.
        for (ResourceKey<CreativeModeTab> tab : CreativeModeTabs.allTabs()) {
            List<ItemStack> contents = new ArrayList<>();
            for (IEventBus modBus : modBuses) {
                contents.addAll(modBus.post(new BuildCreativeModeTabContentsEvent(tab)).getContents());
            }
            TAB_CONTENTS.put(tab, contents);
            LOGGER.info("Creative tab {}: {}", tab.location(), contents.stream().map(stack -> stack.getItem().toString()).toList());
        }
    }

    private static IEventBus loadMod(URL toml) throws IOException, ReflectiveOperationException {
        String modId;
        try (InputStream in = toml.openStream()) {
            Matcher matcher = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!matcher.find()) {
                throw new IOException("No modId in " + toml);
            }
            modId = matcher.group(1);
        }
        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId);
        Object instance = null;
        for (Class<?> type : classesBeside(toml)) {
            Mod mod = type.getAnnotation(Mod.class);
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (mod != null && mod.value().equals(modId)) {
                instance = construct(type, modBus, container);
            }
            if (subscriber != null && subscriber.modid().equals(modId) && Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            }
        }
        if (instance == null) {
            throw new IllegalStateException("No @Mod class for mod " + modId);
        }
        LOGGER.info("Loaded mod {} ({})", modId, instance.getClass().getName());
        return modBus;
    }

    /** Mod constructors may take the mod bus, the container and the dist, in any order. */
    private static Object construct(Class<?> type, IEventBus modBus, ModContainer container) throws ReflectiveOperationException {
        // This takes the first public constructor and passes null for any parameter type it does
        // not recognise. FML instead looks for a constructor whose parameters it can all supply,
        // and reports an error when there is none.
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> parameter = constructor.getParameterTypes()[i];
            args[i] = parameter == IEventBus.class ? modBus : parameter == ModContainer.class ? container : parameter == Dist.class ? FMLEnvironment.dist : null;
        }
        return constructor.newInstance(args);
    }

    /** Every class under the class path root (folder or jar) that holds the mods.toml. */
    private static List<Class<?>> classesBeside(URL toml) throws IOException {
        String url = toml.toString();
        URI rootUri = URI.create(url.substring(0, url.length() - "META-INF/neoforge.mods.toml".length()));
        FileSystem jar = rootUri.getScheme().equals("jar") ? FileSystems.newFileSystem(URI.create(url.substring(0, url.indexOf("!/"))), Map.of()) : null;
        Path root = jar == null ? Path.of(rootUri) : jar.getPath("/");
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace('/', '.').replace('\\', '.');
                try {
                    classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, ModLoader.class.getClassLoader()));
                } catch (ClassNotFoundException | LinkageError ignored) {
                    // Classes that cannot be linked here (another side's classes) are skipped, as FML does.
                }
            }
        } finally {
            if (jar != null) {
                jar.close();
            }
        }
        return classes;
    }
}
