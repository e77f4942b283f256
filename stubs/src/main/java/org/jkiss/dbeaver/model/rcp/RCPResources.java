/* Stand-in for the host application (its Eclipse workspace resources): IProject/IFolder/IFile answered by
 * java.lang.reflect.Proxy over the real files of a project folder, implementing only the calls the plug-in makes. */
package org.jkiss.dbeaver.model.rcp;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

public final class RCPResources {
    private static final List<Consumer<IFile>> contentListeners = new CopyOnWriteArrayList<>();

    private RCPResources() {
    }

    /**
     * The project's root resource: its folder on disk.
     */
    public static IProject getProject(String projectName, Path folder) {
        return (IProject) resource(projectName, folder, folder, IProject.class);
    }

    /**
     * Called with every file whose contents setContents replaced (open editors reload from it).
     */
    public static void addContentListener(Consumer<IFile> listener) {
        contentListeners.add(listener);
    }

    private static IResource resource(String projectName, Path root, Path path, Class<? extends IResource> type) {
        return (IResource) Proxy.newProxyInstance(RCPResources.class.getClassLoader(), new Class<?>[]{type},
            new Handler(projectName, root, path.toAbsolutePath().normalize(), type));
    }

    private record Handler(String projectName, Path root, Path path, Class<? extends IResource> type) implements java.lang.reflect.InvocationHandler {

        private String relative() {
            return root.relativize(path).toString().replace('\\', '/');
        }

        private IResource child(Path childPath, Class<? extends IResource> childType) {
            return resource(projectName, root, childPath, childType);
        }

        private IResource existing(Path childPath) {
            if (!childPath.startsWith(root) || !Files.exists(childPath)) {
                return null;
            }
            return child(childPath, childPath.equals(root) ? IProject.class : Files.isDirectory(childPath) ? IFolder.class : IFile.class);
        }

        private CoreException error(String message, Throwable cause) {
            return new CoreException(new Status(IStatus.ERROR, "org.eclipse.core.resources", message, cause));
        }

        private void write(Object content, boolean create) throws CoreException {
            if (create == Files.exists(path)) {
                throw error(create ? "Resource '" + path + "' already exists." : "Resource '" + path + "' does not exist.", null);
            }
            try (InputStream in = content instanceof byte[] bytes ? new ByteArrayInputStream(bytes) : (InputStream) content) {
                Files.createDirectories(path.getParent());
                Files.copy(in, path, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw error("Cannot write " + path, e);
            }
        }

        @Override
        public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
            String name = path.getFileName() == null ? "" : path.getFileName().toString();
            switch (m.getName()) {
                case "equals":
                    // Equality here compares only the file-system path, so an IFile and an IFolder
                    // handle for the same path are equal; Eclipse resources also compare their
                    // type.
                    return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                        && Proxy.getInvocationHandler(args[0]) instanceof Handler other && other.path.equals(path);
                case "hashCode":
                    return path.hashCode();
                case "toString":
                    return (type == IFile.class ? "L" : type == IFolder.class ? "F" : "P") + "/" + projectName + (relative().isEmpty() ? "" : "/" + relative());
                case "getName":
                    return type == IProject.class ? projectName : name;
                case "getFileExtension":
                    int dot = name.lastIndexOf('.');
                    return type == IProject.class || dot < 0 ? null : name.substring(dot + 1);
                case "getType":
                    return type == IFile.class ? IResource.FILE : type == IFolder.class ? IResource.FOLDER : IResource.PROJECT;
                case "getProjectRelativePath":
                    return IPath.fromPortableString(relative());
                case "getFullPath":
                    return IPath.fromPortableString("/" + projectName + (relative().isEmpty() ? "" : "/" + relative()));
                case "getLocation", "getRawLocation":
                    return IPath.fromOSString(path.toString());
                case "getLocationURI", "getRawLocationURI":
                    return path.toUri();
                case "getProject":
                    return child(root, IProject.class);
                case "getParent":
                    return type == IProject.class ? null : child(path.getParent(), path.getParent().equals(root) ? IProject.class : IFolder.class);
                case "exists", "isAccessible", "isOpen":
                    // This stub reads existence and openness straight from the disk, whereas
                    // Eclipse answers from its workspace tree until refreshLocal, which does
                    // nothing here.
                    return type == IFile.class ? Files.isRegularFile(path) : Files.isDirectory(path);
                case "getCharset", "getDefaultCharset":
                    // The charset is fixed at UTF-8 here; Eclipse takes it from the encoding
                    // settings of the file, its project or the workspace.
                    return "UTF-8";
                case "getAdapter":
                    // Only the proxy itself can come back as an adapter; Eclipse resources also
                    // consult the platform's adapter manager.
                    return ((Class<?>) args[0]).isInstance(proxy) ? proxy : null;
                case "members":
                    if (!Files.isDirectory(path)) {
                        throw error("Resource '" + proxy + "' does not exist.", null);
                    }
                    try (Stream<Path> children = Files.list(path)) {
                        return children.sorted().map(this::existing).toArray(IResource[]::new);
                    }
                case "findMember":
                    return existing(path.resolve(args[0].toString()).normalize());
                case "getFile":
                    return child(path.resolve(args[0].toString()).normalize(), IFile.class);
                case "getFolder":
                    return child(path.resolve(args[0].toString()).normalize(), IFolder.class);
                // Creating makes any missing parent folders, for files too, and an existing folder
                // is no error in this stub, while Eclipse fails when the parent is missing or the
                // folder already exists.
                case "create":
                    if (type == IFile.class) {
                        write(args[0], true);
                    } else {
                        try {
                            Files.createDirectories(path);
                        } catch (IOException e) {
                            throw error("Cannot create " + path, e);
                        }
                    }
                    return null;
                case "getContents":
                    try {
                        return Files.newInputStream(path);
                    } catch (IOException e) {
                        throw error("Resource '" + proxy + "' does not exist.", e);
                    }
                case "setContents":
                    write(args[0], false);
                    for (Consumer<IFile> listener : contentListeners) {
                        listener.accept((IFile) proxy);
                    }
                    return null;
                case "delete":
                    try (Stream<Path> all = Files.exists(path) ? Files.walk(path) : Stream.empty()) {
                        for (Path p : all.sorted(java.util.Comparator.reverseOrder()).toList()) {
                            Files.delete(p);
                        }
                    }
                    return null;
                case "refreshLocal":
                    return null;
                default:
                    throw new UnsupportedOperationException(type.getSimpleName() + "." + m.getName() + " is not part of the stand-in");
            }
        }
    }

}
