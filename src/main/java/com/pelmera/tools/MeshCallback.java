/*
 * Lets a mesh builder pass each finished GuiMesh on instead of keeping it.
 */
package com.pelmera.tools;

/**
 * Takes over a finished mesh, e.g. to merge it into a GuiMeshBatch. offset may be null.
 */
public interface MeshCallback
{
	void onMeshReady(GuiMesh mesh, Vector3 offset);
}
