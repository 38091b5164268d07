package it.brinobex.tracking_online.util;

/**
 * Row of a selectable shipment list; only idSpedizione and the selection flag are exposed.
 */
public class SpedizioneCheck {

        long id = 0; //       id spedizione
        Integer idSpedizione = 0; //   id unico spedizione
        String Destinatario = ""; // nome destinatario
        String IndirizzoDestinatario = ""; //      indirizzo destinatario
        String Peso = ""; //     peso spedizione
        String Colli = ""; //       colli spedizione
        String LocalitaDestinatario = ""; //       localtita destinatario
        String Progressivo = "";   //         progressivo anno
        String TipoViaggio = ""; //  tipo viaggio
        /**
         * The only constructor always overwrites this, so the "N" default never survives.
         */
        String Letto = "N";
        boolean selected = false;

        /**
         * idSpedizione arrives as int and is boxed, so it is never null here.
         */
        public SpedizioneCheck(long id, int idSpedizione, String Destinatario, String IndirizzoDestinatario, String Peso, String Colli, String LocalitaDestinatario, String Progressivo, String TipoViaggio, String Letto, boolean selected) {

            this.id = id; //       id spedizione
            this.idSpedizione = idSpedizione; //   id unico spedizione
            this.Destinatario = Destinatario; // nome destinatario
            this.IndirizzoDestinatario = IndirizzoDestinatario; //      indirizzo destinatario
            this.Peso = Peso; //     peso spedizione
            this.Colli = Colli; //       colli spedizione
            this.LocalitaDestinatario = LocalitaDestinatario; //       localtita destinatario
            this.Progressivo = Progressivo;   //         progressivo anno
            this.TipoViaggio = TipoViaggio; //  tipo viaggio
            this.Letto = Letto;
            this.selected = selected;

        }

    public Integer getIdSpedizione() {
        return idSpedizione;
    }



    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
