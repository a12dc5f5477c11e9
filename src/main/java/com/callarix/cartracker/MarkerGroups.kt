package com.callarix.cartracker

/**
 * Raggruppamento dei segnaposto sulla mappa: due (o più) marker vengono
 * riuniti in un gruppo quando, allo zoom corrente, le loro scatole di
 * larghezza/altezza FISSE si sovrappongono sullo schermo.
 *
 * Implementazione: union-find su TUTTE le coppie di marker.
 */
object MarkerGroups {

    const val WIDTH_DP = 80.0
    const val HEIGHT_DP = 46.0
    const val GAP_DP = 4.0

    /** Posizione del marker a zoom 0; moltiplicata per 2^zoom dà la posizione sullo schermo. */
    class Item(val x: Double, val y: Double)

    /**
     * Raggruppa i marker vicini. Restituisce gli indici di ogni gruppo,
     * ordinati per indice crescente; i gruppi sono ordinati per primo indice.
     */
    fun groups(items: List<Item>, zoom: Double): List<List<Int>> {
        val scale = Math.pow(2.0, zoom)
        val n = items.size
        val parent = IntArray(n) { it }

        // Quadratica su tutte le coppie.
        for (i in 0 until n) {
            for (j in i + 1 until n) {
                val dx = Math.abs(items[i].x - items[j].x) * scale
                val dy = Math.abs(items[i].y - items[j].y) * scale
                if (dx < WIDTH_DP + GAP_DP && dy < HEIGHT_DP) {
                    parent[root(parent, j)] = root(parent, i)
                }
            }
        }

        val byRoot = LinkedHashMap<Int, MutableList<Int>>()
        for (i in 0 until n) {
            byRoot.getOrPut(root(parent, i)) { mutableListOf() }.add(i)
        }

        return byRoot.values.sortedBy { it.first() }
    }

    private fun root(parent: IntArray, i: Int): Int {
        var x = i
        while (parent[x] != x) x = parent[x]
        return x
    }

    /** Centro di un gruppo: media delle posizioni dei suoi marker. */
    fun centre(items: List<Item>, group: List<Int>): Pair<Double, Double> {
        val cx = group.sumOf { items[it].x } / group.size
        val cy = group.sumOf { items[it].y } / group.size
        return cx to cy
    }

    /**
     * Dato l'elenco delle vetture di un gruppo e la selezione corrente, la
     * prossima della catena. Se la corrente non c'è, parte dalla prima:
     * indice successivo modulo la dimensione.
     */
    fun next(group: List<String>, selected: String?): String {
        val i = group.indexOf(selected)
        return group[if (i < 0) 0 else (i + 1) % group.size]
    }
}
